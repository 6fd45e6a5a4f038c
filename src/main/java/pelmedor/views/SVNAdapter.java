package pelmedor.views;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Stack;
import java.util.Vector;

/**
 * SVN Client Adapter
 * 1. 지정된 계정의 SVN Log를 뽑아줍니다.
 * 2. SVN의 접속 Protocol은 3690 포트를 사용합니다.
 */

public class SVNAdapter {
	
	/**
	 * 지정된 문자를 토큰으로 하여 다음에 오는 문자열을 리턴한다
	 * 
	 * @param value
	 * @param delimiter
	 * @return
	 */
	public static String getNextTokenByDelimiter(String value, String delimiter) {
		// Returns the text after the first occurrence of the delimiter, or the whole value when
		// the delimiter is absent.
		int index = value.indexOf(delimiter);
		if (index >= 0) {
			return value.substring(index + delimiter.length());
		}
		return value;
	}	
	
	/**
	 * 간단한 split
	 * 
	 * @param value
	 * @param delimiter
	 * @param trimFlag
	 * @return
	 */
	public static String[] split(String value, String delimiter, boolean trimFlag) {
		// Empty pieces between adjacent delimiters are skipped, so "a##b" split on "#" gives "a"
		// and "b". Pieces followed by a delimiter are trimmed, but the last piece is kept as it
		// is.
		Vector v = new Vector();

		int intPrev     = 0;
		int intCurrent = 0;

		while( (intCurrent = value.indexOf(delimiter, intPrev)) >= 0) {
			if (intPrev != intCurrent) {
				v.add(value.substring(intPrev, intCurrent).trim());
			}
			intPrev = intCurrent + delimiter.length();
		}

		if (intPrev != value.length()) {
			v.add(value.substring(intPrev,  value.length() ));
		}

		//구분자를 제거한다.
		for (int i = 0; i < v.size(); i++) {
			if (delimiter.equals(v.get(i))) {
				v.remove(i);
				// Step back so the element that shifted into slot i is checked too.
				i--;
			} else if(trimFlag) {
				// With trimFlag, whitespace-only pieces are dropped; without it they are kept.
				if (v.get(i).toString().trim().length() == 0) {
					v.remove(i);
					i--;
				}
			}
		}

		return (String[]) v.toArray(new String[0]);
	}
	
	/**
	 * replace
	 * 
	 * @param in
	 * @param src
	 * @param dest
	 * @return
	 */
	public static String replace(String in, String src, String dest) {

		if (in == null) return null;

		int startIndex = 0;
		int foundIndex = 0;
		boolean loopFlag = true;
		StringBuffer buffer = new StringBuffer();

		// Occurrences are replaced left to right. The search resumes after each match, so matches
		// never overlap and dest is never rescanned.
		while (loopFlag) {
			foundIndex = in.indexOf(src, startIndex);

			if (foundIndex == -1) {
				loopFlag = false;

				buffer.append(in.substring(startIndex));
			} else if (foundIndex >= startIndex) {
				buffer.append(in.substring(startIndex, foundIndex));//[startIndex..foundIndex]
				buffer.append(dest);
				startIndex = foundIndex + src.length();
			}
		}

		return buffer.toString();
	}	
	
	/**
	 * 입력된 URL에서 서버정보를 뽑아준다.
	 * 
	 * @param url
	 * @return
	 * @throws Exception
	 */
	public static SVNServerInfo getSVNServerInfo(String url) throws Exception {
		String header = "svn://";
		if (!url.startsWith(header)) {
			throw new Exception(url + " is not valid svn url.");
		}
		//"svn://" 헤더부분을 제거한다.
		url = url.substring(header.length());
		
		int index = url.indexOf("/");
		if (index <= 0) {
			throw new Exception(url + " is not valid svn url.");
		}
		
		SVNServerInfo svnServer = new SVNServerInfo();

		String fullip = url.substring(0, index);
		
		int portIndex = fullip.indexOf(":");
		if (portIndex > 0) {
			svnServer.setIp(fullip.substring(0, portIndex));
			
			int port = svnServer.getPort();
			try {
				port = Integer.parseInt(fullip.substring(portIndex + 1));
				svnServer.setPort(port);
			} catch(Exception e) {
				throw new Exception(url + " is not valid svn url.");
			}
		} else {
			svnServer.setIp(fullip);
		}
		
		return svnServer;
	}	
	
	/**
	 * md5 로 계산된 패스워드를 계산한다.
	 * @param challenge
	 * @param id
	 * @param pwd
	 * @return
	 * @throws IOException
	 */
	public static byte[] buildChallengeReponse(byte[] challenge, String id, String pwd) throws IOException {

		// This is HMAC-MD5 as used by CRAM-MD5. The password, padded with zeros to 64 bytes, is
		// the key, and any bytes past the 64th are dropped.
		byte[] key = pwd.getBytes("UTF-8");
		byte[] digest = new byte[64];

		Arrays.fill(digest, (byte)0x00);
		System.arraycopy(key, 0, digest, 0, Math.min(digest.length, key.length));

		MessageDigest md5 = null;
		try{
			md5 = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException ex) {
			// Returns null when the MD5 algorithm is unavailable.
			return null;
		}

		for (int i = 0; i < digest.length; i++) {
			digest[i] ^= (byte)0x36;
		}

		md5.update(digest);
		md5.update(challenge);
		// digest() also resets md5, so the outer hash starts fresh.
		byte[] temp = md5.digest();

		// The buffer already holds key^0x36, so XOR with 0x6A leaves key^0x5C, the outer pad.
		for (int i = 0; i < digest.length; i++) {
			digest[i] ^= (byte)0x6A;
		}

		md5.update(digest);
		md5.update(temp);
		byte[] hash = md5.digest();

		String hexString = "";

		// Each byte becomes two lowercase hex digits, giving 32 characters for the 16-byte hash.
		for (int i = 0; i < hash.length; i++) {
			int ls = (hash[i] & 0x0f);
			int ms = ((hash[i] >> 4) & 0x0f);
			hexString = hexString + Integer.toHexString(ms) + Integer.toHexString(ls);
		}

		//Response Format (id, md5)
		String response  = id + " " + hexString;
		// The reply is sent as an SVN string: byte length, colon, text, then a trailing space.
		// With id "ab" the text is 35 bytes, so the result is "35:ab <32 hex digits> ".
		response = response.getBytes("UTF-8").length + ":" + response + " ";
		
		return response.getBytes("UTF-8");

	}	
		
	/**
	 * 지정된 bytes 배열을 읽어서 <br>
	 * OutputStream으로 데이터를 전송한다. <br>
	 * 명령을 전달하고 결과만 받는 역할을 한다 <br>
	 * 
	 * @param checkResponse
	 * @param request
	 * @param out
	 * @param in
	 * @return
	 * @throws Exception
	 */
	public static String process(boolean checkResponse, String request, OutputStream out, InputStream in)
		throws Exception{	
		
		if (null != request) {
			System.out.println("-->" + request);
			// Request bytes use the platform default charset, while replies are decoded as UTF-8.
			out.write(request.getBytes());
		}
		
		String ret = null;

		int totalReadBytes = 0;
		
		byte b = 0;
		boolean endFlag = false;
		//괄호 처리를 위한 스택
		Stack stack = new Stack();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int stringLength = 0;

		// One reply item ends at the first space read while every "(" is closed. "( success ( 5 )
		// ) " ends after the final ") ", and a bare word such as "done " ends at its space.
		while( true) {
			int read = in.read();
			if (read < 0) {
				// End of stream before the item is complete is an error, and so is a ")" with no
				// open "(".
				throw new IOException("connection closed before the response was complete.");
			}
			b = (byte)read;
			// The bytes of an SVN string ("len:bytes") are taken as they are, so a "(" or ")" in a
			// log message or path opens or closes nothing.
			if (stringLength > 0) {
				stringLength--;
				baos.write(b);
				continue;
			}

			if( ((byte)'(') == b) {
				stack.push(new Byte(b));	
			} else if( ((byte)')') == b) {
				if (stack.isEmpty()) {
					throw new IOException("unbalanced parenthesis in response.");
				}
				stack.pop();	
			}

			if( ((byte)' ') == b) {
				endFlag = true;
			} else {
				endFlag = false;
			}
				
			baos.write(b);
			if (b == ':') {
				stringLength = getStringLength(baos.toByteArray(), baos.size() - 1);
			}
			//Stack이 비어있고 마지막 데이터가 " "여야 한다.
			if(endFlag && stack.isEmpty()) {
				ret = new String(baos.toByteArray(), "UTF-8");
				totalReadBytes = baos.size();
				baos.close();
				break;
			}
			endFlag = false;
		}
		
		
		System.out.println("<--[" + totalReadBytes + "][" + ret + "]");
		
		if (checkResponse) {
			// With checkResponse set, any reply not starting with "( success" is rejected.
			if (!ret.startsWith("( success")) {
				throw new Exception(request + "'s response is not success.");
			}
		}
		
		return ret;

	}	
	
	/**
	 * The byte length of the SVN string ("len:bytes") whose colon is at the index, or 0 where no
	 * length that starts a token ends there.
	 */
	public static int getStringLength(byte[] bytes, int colon) {
		int start = colon;
		while (start > 0 && bytes[start - 1] >= '0' && bytes[start - 1] <= '9') {
			start--;
		}
		if (start == colon || (start > 0 && bytes[start - 1] != ' ')) {
			return 0;
		}
		return Integer.parseInt(new String(bytes, start, colon - start));
	}
	
	/**
	 * Like replace for a one-character src, but the SVN strings ("len:bytes") of the item keep
	 * their bytes, so a log message or path keeps its parentheses.
	 */
	public static String replaceOutsideStrings(String in, char src, String dest) throws IOException {
		byte[] bytes = in.getBytes("UTF-8");
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		for (int i = 0; i < bytes.length; i++) {
			if (bytes[i] == src) {
				buffer.write(dest.getBytes("UTF-8"));
			} else {
				buffer.write(bytes[i]);
				int length = bytes[i] == ':' ? getStringLength(bytes, i) : 0;
				buffer.write(bytes, i + 1, length);
				i += length;
			}
		}
		return new String(buffer.toByteArray(), "UTF-8");
	}
	
	/**
	 * 하나의 LogEntry를 추출한다
	 * 
	 * @param logcontent
	 * @return
	 * @throws Exception
	 */
	public static LogEntry getLogEntry(String logcontent) throws Exception {
		// Reads one changed path, its action letter and the revision from a log item. Returns null
		// when the ") ) ) " marker before the revision is missing.
		int index = logcontent.indexOf(":");
		int colonLength = 1;

		String s = logcontent.substring(logcontent.lastIndexOf(" ", index) + 1, index);
		int fileCount = Integer.parseInt(s);

		LogEntry logEntry = new LogEntry();

		int startIndex = logcontent.indexOf(" ", index);
		logEntry.setResouce(logcontent.substring(index + colonLength, startIndex));
		logEntry.setType(logcontent.substring(startIndex + 1, startIndex + 2));

		String revision = ") ) ) ";

		startIndex = logcontent.indexOf(revision, startIndex);
		if (startIndex < 0) {
			return null;
		}
		int revisionLength = revision.length();
		startIndex = startIndex + revisionLength;

		int revisionNumberIndex = logcontent.indexOf(" ", startIndex);
		logEntry.setRevision(Integer.parseInt(logcontent.substring(startIndex, revisionNumberIndex)));

		startIndex = logcontent.indexOf(":", startIndex);
		s = logcontent.substring(
				logcontent.lastIndexOf(" ", startIndex) + 1, startIndex);
		fileCount = Integer.parseInt(s);

		return logEntry;
	}
	
	public static Vector getAllLogEntry(String response) {

		String revistionNumber = "( ( ( ";
		int revistionNumberLength = revistionNumber.length();
		
		Vector vecLogContents = new Vector();

		int revisionNumberIndex = -1;
		int startIndex = 0;

		while( (revisionNumberIndex = response.indexOf(revistionNumber, startIndex)) >= 0) {
			int itemIndex = revisionNumberIndex;
			startIndex = revisionNumberIndex + revistionNumberLength;
			revisionNumberIndex = response.indexOf(revistionNumber, startIndex);
			if (revisionNumberIndex < 0) {
				revisionNumberIndex = response.length();
			}
			vecLogContents.add(response.substring(itemIndex, revisionNumberIndex));
		}
		
		return vecLogContents;
	}
	
	public static String getOnlyConent(String content, String symbol) {
		int index = content.indexOf(symbol);
		// Only one character after the match is skipped, so symbol must be a single character. If
		// symbol is absent, indexOf gives -1 and the whole content comes back.
		return content.substring(index + 1);
	}
	
	public static String getResponeValue(String response) {
		// Strips parentheses, "success" and spaces, so "( success ( 26710 ) ) " gives "26710".
		response = replace(response, "(", "");
		response = replace(response, ")", "");
		response = replace(response, "success", "");
		response = replace(response, " ", "");
		return response.trim();
	}
	
	public static String getFormattedDate(String date) {
		// Every "T" becomes a space and the first 19 characters are kept:
		// "2010-03-21T10:11:12.000000Z" gives "2010-03-21 10:11:12". Shorter input throws.
		date = replace(date, "T", " ");
		int lastIndex = 19;
		return date.substring(0, lastIndex);
	}
	
	/**
	 * yyyymmdd 형태로 들어온다
	 * @param date
	 * @return
	 */
	public static String getRevisionDate(String date, String time) {
		StringBuffer buffer = new StringBuffer();
		// The timestamp "yyyy-mm-ddThh:mm:ss.000000Z" is always 27 bytes, which is why the SVN
		// string prefix is fixed. date must be yyyymmdd and time must be hhmmss.
		buffer.append("27:");
		buffer.append(date.substring(0, 4));
		buffer.append("-");
		buffer.append(date.substring(4, 6));
		buffer.append("-");
		buffer.append(date.substring(6, 8));
		buffer.append("T");
		buffer.append(time.substring(0, 2));
		buffer.append(":");
		buffer.append(time.substring(2, 4));
		buffer.append(":");
		buffer.append(time.substring(4, 6));
		buffer.append(".000000Z");
		
		return buffer.toString();
	}
	
	public static LogEntry[] search(String urls, String name, String passwd, String fromDate, String toDate) throws Exception {
		
		LogEntry[] entrys = null;
		InputStream in = null;
		OutputStream out = null;
		String request = null;
		String response = null;
		String value;
		Socket socket = null;
		
		try {
			SVNServerInfo svnServerInfo = getSVNServerInfo(urls);
			socket = new Socket(svnServerInfo.getIp(), svnServerInfo.getPort());
			in = socket.getInputStream();
			out = socket.getOutputStream();
			
			//handshake
			request = null;
			// The server greeting must be a success reply before anything is sent.
			value = process(true, request, out, in);
			
			//send url
			request = "( 2 ( edit-pipeline ) " + urls.length()+":" + urls + " ) ";
			// The URL goes out as a length-prefixed SVN string. The prefix counts chars, which
			// equals the byte count only for ASCII URLs.
			value = process(false, request, out, in);
			
			//받은 데이터에서 크기와 데이터를 추출한다.
			request = "( CRAM-MD5 ( ) ) ";
			response = process(false, request, out, in);

			int index = -1;
			if ((index = response.indexOf(":")) <= 0) {
				throw new Exception("SVN Auth Error");
			}
			int length = 0;
			index = response.indexOf(":");
			// The challenge arrives as "len:text"; the length digits run back from the colon to
			// the preceding space.
			int startIndex = response.substring(0, index).lastIndexOf(" ") + 1;
			length = Integer.parseInt(response.substring(startIndex, index));
			//do challenge
			response = response.substring(index + 1, index + 1 + length);
			request = new String(buildChallengeReponse(response.getBytes(), name, passwd));
		
			// After the auth reply, one more success item is read before any command is sent.
			value = process(true, request, out, in);

			//	return values:
			value = process(true, null, out, in);
			
			//( get-latest-rev ( ) )
			request = "( get-latest-rev ( ) ) ";
			// Each command is answered by two items. The first is read only for its success check,
			// and the second holds the value.
			value = process(true, request, out, in);
			//( success ( 26710 ) )
			value = process(true, null, out, in);

			value = getResponeValue(value);
			System.out.println(value);
			
			//get-dated-rev
			request = "( get-dated-rev ( " +  getRevisionDate(fromDate, "000000") + " ) ) ";
			// fromDate is resolved at 00:00:00 and toDate at 23:59:59, so both days are included
			// in full.
			value = process(true, request, out, in);
			value = process(true, null, out, in);
			String fromRevision = getResponeValue(value);
			
			request = "( get-dated-rev ( " +  getRevisionDate(toDate, "235959") + " ) ) ";
			value = process(true, request, out, in);
			value = process(true, null, out, in);
			String toRevision = getResponeValue(value);
			
			// log
			request = "( log ( ( 0: ) ( " + fromRevision + " ) ( " + toRevision + " ) true true 0 ) ) ";
			// Log items stream in until a bare "done " item arrives.
			value = process(true, request, out, in);			
			
			String line = null;
			Vector vecLogEntry = new Vector();
			
			while(!"done ".equals((line = process(false, null, out, in)))) {
				// "(" 와 ")" 은 같은 크기이다.
				line = replaceOutsideStrings(line, '(', "###");
				// Both parentheses outside the strings become "###", which flattens the nesting so
				// split yields flat fields.
				line = replaceOutsideStrings(line, ')', "###");
				
				String[] values = split(line, "###", true);
				// Each changed path, such as "22:/path A", may be followed by fields such as its
				// node kind "4:file true false". The first bare number after them is the revision,
				// and author, date and message follow it.
				Vector paths = new Vector();
				int revisionIndex = 0;
				for (; !values[revisionIndex].matches("[0-9]+"); revisionIndex++) {
					if (values[revisionIndex].matches("[0-9]+:.* [ADMR]")) paths.add(values[revisionIndex]);
				}
				int logFileCount = paths.size();
				
				//입수시 발견된 모든 파일을 저장하고 있는 log entry
				LogEntry[] logEntrysInOneLine = new LogEntry[logFileCount];
				for (int i=0; i < logFileCount; i++) {
					logEntrysInOneLine[i] = new LogEntry();
					String path = (String) paths.get(i);
					// The path drops its "len:" prefix and runs to the last space, which the action
					// letter follows, so a path may hold spaces.
					logEntrysInOneLine[i].setResouce(path.substring(path.indexOf(":") + 1, path.lastIndexOf(" ")));
					logEntrysInOneLine[i].setType(path.substring(path.lastIndexOf(" ") + 1));
				}
				for (int i=0; i < logFileCount; i++) {
					logEntrysInOneLine[i].setRevision(Integer.parseInt(values[revisionIndex]));
					logEntrysInOneLine[i].setAuthor(getOnlyConent(values[revisionIndex + 1], ":"));
					logEntrysInOneLine[i].setDate(getFormattedDate(getOnlyConent(values[revisionIndex + 2], ":")));
					logEntrysInOneLine[i].setComment(getOnlyConent(values[revisionIndex + 3], ":"));
				}
				
				for (int i=0; i < logFileCount; i++) {
					// Only entries whose author equals the login name are kept.
					if (name.equals(logEntrysInOneLine[i].getAuthor())) {
						vecLogEntry.add(logEntrysInOneLine[i]);
						System.out.println(logEntrysInOneLine[i].getRevision());
						System.out.println(logEntrysInOneLine[i].getResouce());
						System.out.println(logEntrysInOneLine[i].getType());
						System.out.println(logEntrysInOneLine[i].getAuthor());
						System.out.println(logEntrysInOneLine[i].getDate());
						System.out.println(logEntrysInOneLine[i].getComment());
						System.out.println("-----------");
					}
				}
				
			}
			
			//vector를 배열로 변환한다
			entrys = (LogEntry[])vecLogEntry.toArray(new LogEntry[0]);
			
		} catch (Exception e) {
			throw e;
		} finally {
			
			// Close failures are ignored so that the socket still gets closed.
			if (out != null) try{out.close();}catch(Exception e){};
			if (in != null) try{in.close();}catch(Exception e){};
			if (socket != null) try{socket.close();}catch(Exception e){};
		}
		
		return entrys;
	}
}
