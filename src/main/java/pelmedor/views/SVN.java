/*
 * Wraps SVNKit calls that each open a repository session at a URL with given credentials: one
 * returns the newest revision number, the other returns log entries for a day range, optionally
 * limited to one author. Each call registers the DAV and svn protocol factories, opens its own
 * session and closes it in finally, so nothing is kept between calls.
 */
package pelmedor.views;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

import org.tmatesoft.svn.core.SVNLogEntry;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationManager;
import org.tmatesoft.svn.core.internal.io.dav.DAVRepositoryFactory;
import org.tmatesoft.svn.core.internal.io.svn.SVNRepositoryFactoryImpl;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;
import org.tmatesoft.svn.core.wc.SVNWCUtil;

public class SVN {
	public static long getLastRevision(String url, String username,
			String password) throws Exception {
		SVNRepository repository = null;
		try {
			// Registers the http(s) and svn protocol handlers so SVNRepositoryFactory.create can
			// open either kind of URL.
			DAVRepositoryFactory.setup();
			SVNRepositoryFactoryImpl.setup();

			repository = SVNRepositoryFactory.create(SVNURL
					.parseURIEncoded(url));

			ISVNAuthenticationManager authManager = SVNWCUtil
					.createDefaultAuthenticationManager(username, password);
			repository.setAuthenticationManager(authManager);

			return repository.getLatestRevision();
		} catch (Exception ex) {
			throw ex;
		} finally {
			// Errors while closing are ignored so they cannot replace the returned value or an
			// exception already in flight.
			if (repository != null) {
				try {
					repository.closeSession();
				} catch (Exception e) {

				}
			}
		}
	}

	public static Vector<SVNLogEntry> search(String url, String username,
			String password, String fromDate, String toDate, boolean onlyOwn)
			throws Exception {
		long startTime = System.currentTimeMillis();

		long startRevisionNumber = 0;
		long endRevisionNumber = -1;
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
				"yyyyMMddhhmmss");

		// Appending the time digits makes the range run from the first second of the start day to
		// the last second of the end day.
		Date startRevisionDate = simpleDateFormat.parse(fromDate + "000000");
		Date endRevisionDate = simpleDateFormat.parse(toDate + "235959");

		DAVRepositoryFactory.setup();
		SVNRepositoryFactoryImpl.setup();

		SVNRepository repository = null;
		try {
			repository = SVNRepositoryFactory.create(SVNURL
					.parseURIEncoded(url));
			ISVNAuthenticationManager authManager = SVNWCUtil
					.createDefaultAuthenticationManager(username, password);
			repository.setAuthenticationManager(authManager);

			// Converts each date to the revision that was newest at that moment, giving the
			// revision bounds for the log call.
			endRevisionNumber = repository.getDatedRevision(endRevisionDate);
			startRevisionNumber = repository
					.getDatedRevision(startRevisionDate);

			// Logs the URL's own path with changed paths included, which the view needs for its
			// Path and Type columns, and strict node history; a null collection makes the call
			// return a new one.
			Collection logEntries = repository.log(new String[] { "" }, null,
					startRevisionNumber, endRevisionNumber, true, true);

			Vector<SVNLogEntry> result = new Vector<SVNLogEntry>();
			Iterator entries = logEntries.iterator();
			while (entries.hasNext()) {
				SVNLogEntry logEntry = (SVNLogEntry) entries.next();
				if (onlyOwn) {
					// When onlyOwn is set, authors must equal the username exactly, including
					// case. A revision with no author, such as revision 0, is left out.
					if (username.equals(logEntry.getAuthor())) {
						result.add(logEntry);
					}
				} else {
					result.add(logEntry);
				}
			}
			return result;
			
		} catch (final Exception ex) {
			throw ex;
		} finally {
			if (repository != null) {
				try {
					repository.closeSession();
				} catch (Exception e) {

				}
			}
		}
	}
}
