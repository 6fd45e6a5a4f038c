/*
 * Writes the path, URL, revision, node kind and the last change's revision, author and date of
 * each SVNInfo it is given to standard output, one field per line, each line starting with ">>> ".
 */
package pelmedor.views;

import org.tmatesoft.svn.core.wc.ISVNInfoHandler;
import org.tmatesoft.svn.core.wc.SVNInfo;

/**
 * Prints each working-copy info that SVNWCClient.doInfo hands over.
 */
public class InfoHandler implements ISVNInfoHandler {
	public void handleInfo(SVNInfo info) {
		System.out.println(">>> Path: " + info.getFile());
		System.out.println(">>> URL: " + info.getURL());
		System.out.println(">>> Revision: " + info.getRevision());
		System.out.println(">>> Node Kind: " + info.getKind());
		System.out.println(">>> Last Changed Rev: " + info.getCommittedRevision());
		System.out.println(">>> Last Changed Author: " + info.getAuthor());
		System.out.println(">>> Last Changed Date: " + info.getCommittedDate());
	}
}
