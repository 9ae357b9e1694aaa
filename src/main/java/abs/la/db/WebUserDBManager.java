/*
 * Reads web user records through ORMLite. The settings password and the remember-credentials flag
 * both come from the first web user the database returns, with no filter or order, so when several
 * users are stored the result depends on database order. The username lookup returns the first
 * match or null.
 */
package abs.la.db;

import abs.la.dao.LaBaseDaoImpl;
import abs.la.dao.WebUser;

import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;

import unnamed.AppLog;

public class WebUserDBManager extends LaBaseDaoImpl<WebUser, Long> {

    public WebUserDBManager(ConnectionSource connectionSource, Class<WebUser> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    public WebUserDBManager(Class<WebUser> dataClass) throws SQLException {
        super(dataClass);
    }

    /**
     * Get the PDA settings password
     *
     * @throws java.sql.SQLException
     */
    public String getPDASettingsPassword() throws SQLException {
        // With no stored web user the result is null; query errors reach the caller.
        WebUser webUser = queryForFirst(queryBuilder().prepare());

        return webUser != null ? webUser.getPdaSettingsPassword() : null;
    }

    public WebUser getWebUserByUsername(final String username) {
        List<WebUser> result = null;
        try {
            // A query failure is logged only at debug level and then treated like no match, giving
            // null.
            result = queryForEq("username", username);
        } catch (SQLException ex) {
            AppLog.logDebugException("WebUserDBManager", ex.getMessage(), ex);
        }
        return result != null && result.size() > 0 ? result.get(0) : null;
    }

    /**
     * Check if user allowed to remember login credentials
     *
     * @throws java.sql.SQLException
     */
    public boolean isAllowRememberCredentials() throws SQLException {
        WebUser webUser = queryForFirst(queryBuilder().prepare());
        // With no stored web user the flag is false.
        return webUser != null ? webUser.isAllowRememberCredentials() : false;
    }
}
