package pelmedor.views;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * The tests' Subversion server: Debian's svnserve on 127.0.0.1, serving a repository "dev" that it
 * makes. /trunk/ProjA gets a.txt and b.txt from devuser in revision 1, a change to b.txt from
 * otheruser in revision 2 and a change to a.txt from devuser in revision 3. Revision 4, devuser's,
 * adds "/trunk/notes (1).txt" with the message "notes (for a.txt) :)". The URL of /trunk goes to
 * the system property pelmedor.svn.url.
 */
public class SVNServe {
	/**
	 * devuser's password: start writes it into conf/passwd, and svn and the tests log in with it.
	 */
	public static final String PASSWORD = "<password>";
	/**
	 * Holds the repository, the seed files and the working copies that tests check out, such as
	 * info and other.
	 */
	public static File root;
	private static String url;

	public static synchronized String start() throws Exception {
		// Later calls return the same URL, so the repository and server are made only once,
		// guarded by the synchronized method.
		if (url != null) return url;
		// createTempFile only supplies a unique name; the file is deleted so that mkdirs can make
		// a directory in its place.
		root = File.createTempFile("pelmedor", "");
		root.delete();
		File repository = new File(root, "dev");
		repository.mkdirs();
		run(root, "svnadmin", "create", repository.getPath());
		write(new File(repository, "conf/svnserve.conf"),
				"[general]\nanon-access = none\nauth-access = write\npassword-db = passwd\n");
		write(new File(repository, "conf/passwd"), new StringBuffer("[users]\ndevuser = ")
				.append(PASSWORD).append("\notheruser = other\n").toString());
		String local = "file://" + repository.getPath();
		write(new File(root, "a.txt"), "one\ntwo\nthree\n");
		write(new File(root, "b.txt"), "b\n");
		// One svnmucc call makes revision 1 with four paths: two directories and two files.
		run(root, "svnmucc", "-U", local, "--username", "devuser", "-m", "layout", "mkdir",
				"trunk", "mkdir", "trunk/ProjA", "put", "a.txt", "trunk/ProjA/a.txt", "put",
				"b.txt", "trunk/ProjA/b.txt");
		write(new File(root, "b.txt"), "b\nchanged\n");
		run(root, "svnmucc", "-U", local, "--username", "otheruser", "-m", "other change",
				"put", "b.txt", "trunk/ProjA/b.txt");
		write(new File(root, "a.txt"), "one\ntwo\nthree\nfour\n");
		run(root, "svnmucc", "-U", local, "--username", "devuser", "-m", "edit a", "put",
				"a.txt", "trunk/ProjA/a.txt");
		// The notes file takes b.txt's current text, "b\nchanged\n".
		run(root, "svnmucc", "-U", local, "--username", "devuser", "-m", "notes (for a.txt) :)",
				"put", "b.txt", "trunk/notes (1).txt");

		// Binding to port 0 lets the system choose a free port; the socket is closed at once so
		// that svnserve can listen there.
		ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		int port = socket.getLocalPort();
		socket.close();
		final Process server = new ProcessBuilder("svnserve", "-d", "--foreground",
				"--listen-host", "127.0.0.1", "--listen-port", String.valueOf(port), "-r",
				root.getPath()).start();
		// --foreground keeps svnserve a child of this JVM, and the hook ends it when the JVM
		// exits.
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public void run() {
				server.destroy();
			}
		});
		// Tries to connect up to 51 times, 100 ms apart, and rethrows the last failure.
		for (int i = 0; ; i++) {
			try {
				new Socket("127.0.0.1", port).close();
				break;
			} catch (Exception e) {
				if (i == 50) throw e;
				Thread.sleep(100);
			}
		}
		// -r root makes "dev" the first path segment, so the URL names the repository and then its
		// trunk.
		url = new StringBuffer("svn://127.0.0.1:").append(port).append("/dev/trunk").toString();
		System.setProperty("pelmedor.svn.url", url);
		return url;
	}

	/**
	 * Runs svn in dir with devuser's login.
	 */
	public static String svn(File dir, String... arguments) throws Exception {
		// Six fixed words come first, then the arguments; --non-interactive keeps svn from
		// prompting.
		String[] command = new String[arguments.length + 6];
		System.arraycopy(new String[] { "svn", "--non-interactive", "--username", "devuser",
				"--password", PASSWORD }, 0, command, 0, 6);
		System.arraycopy(arguments, 0, command, 6, arguments.length);
		return run(dir, command);
	}

	public static String run(File dir, String... command) throws Exception {
		// stderr is merged into stdout, so a failing tool's error text becomes the exception's
		// message. The output is read to its end before waitFor so that the tool never blocks on a
		// full pipe.
		Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true)
				.start();
		InputStream in = process.getInputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int b; (b = in.read()) >= 0;) out.write(b);
		if (process.waitFor() != 0) throw new Exception(out.toString());
		return out.toString();
	}

	public static void write(File file, String text) throws Exception {
		FileWriter writer = new FileWriter(file);
		writer.write(text);
		writer.close();
	}
}
