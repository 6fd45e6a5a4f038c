/*
 * Links executors in insertion order: add numbers each one by its position and makes it the
 * previous one's next.
 */
package pelmedor.views;

import java.util.Vector;

public class MenuExecutorChaine {
	private Vector vector=new Vector();

	public void add(MenuExecutor executor)
	{
		executor.setIndex(vector.size());
		if(vector.size()>0)
		{
			((MenuExecutor)vector.get(vector.size()-1)).setNext(executor);
		}
		vector.add(executor);
	}

	public int size()
	{
		return vector.size();
	}
	public MenuExecutor get(int index)
	{
		return (MenuExecutor)vector.get(index);
	}
}
