/*
 * Returns the text inside the first outermost parenthesized group of a line, using a stack for
 * depth, or null when no group closes; "a (b (c)) d" gives "b (c)".
 */
package pelmedor.views;

import java.util.Stack;

public class SVNResponseNode {
	
	public String getContent(String line) {
		Stack stack = new Stack();
		int startIndex = 0;
		int endIndex = 0;
		
		for (int i=0; i < line.length(); i++) {
			String character = line.substring(i, i+1);
			if ("(".equals(character)) {
				if (stack.size() == 0) {
					startIndex = i + 1;
				}
				
				stack.push(character);
			} else if (")".equals(character)) {
				// A ")" before any "(" makes pop throw EmptyStackException.
				stack.pop();
				
				if (stack.size() == 0) {
					endIndex = i;
				}
				
				if (stack.isEmpty()) {
					System.out.println(startIndex);
					System.out.println(endIndex);
					return line.substring(startIndex, endIndex);
				}
			}
			
		}
		
		return null;
	}
}
