/*
 * Reads Subversion working-copy state through the SVNKit library. A static block builds options
 * and one client manager that showInfo uses, while main builds its own status client from a fresh
 * default authentication manager and the same shared options, then prints the contents status of
 * two fixed local files.
 */
package pelmedor.views;

import java.io.File;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationManager;
import org.tmatesoft.svn.core.internal.wc.DefaultSVNOptions;
import org.tmatesoft.svn.core.wc.SVNClientManager;
import org.tmatesoft.svn.core.wc.SVNRevision;
import org.tmatesoft.svn.core.wc.SVNStatus;
import org.tmatesoft.svn.core.wc.SVNStatusClient;
import org.tmatesoft.svn.core.wc.SVNWCUtil;

public class SVNTest {
    private static DefaultSVNOptions options;
    private static SVNClientManager ourClientManager;

    static {
        options = SVNWCUtil.createDefaultOptions(true);
        // Every client made from ourClientManager shares the login kept in the user's Subversion
        // configuration.
        ourClientManager = SVNClientManager.newInstance(options, SVNWCUtil.createDefaultAuthenticationManager());
    }
	
    public static void showInfo(File wcPath, SVNRevision revision, boolean recursive) throws SVNException {
        // The handler passed here receives each info item that doInfo reports for the path.
        ourClientManager.getWCClient().doInfo(wcPath, revision, recursive, new InfoHandler());
    }
    
	public static void main(String[] args) {
		try {
			File f = new File("D:\\wsappdev51\\runtime-workspace\\AdvertiseMgr\\.project");
			ISVNAuthenticationManager manager = SVNWCUtil.createDefaultAuthenticationManager();
			SVNStatusClient statusClient = new SVNStatusClient(manager, options);
			
			// The false argument keeps the status check local, without contacting the repository.
			SVNStatus status = statusClient.doStatus(f, false);
			System.out.println(">>> " + status.getContentsStatus());
			
			status = statusClient.doStatus(new File("D:\\wsappdev51\\milti\\webapp\\JavaSource\\com\\example\\smoney\\PointConverter.java"), false);
			System.out.println(">>> " + status.getContentsStatus());			
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
