/*
 * Gives static access to the signed-in user, backed by the current Account from AccountDao.
 * Getters return the empty string when there is no current account. Setters change the in-memory
 * account and then persist one named column through updateAccountField, doing nothing when there
 * is no account. saveAccount builds a new Account from string inputs and hands it to AccountDao.
 * Login and user checks defer to Account, and the phone-bind flag comes from preferences.
 */
package cn.talrolor.hers.business.login;

import android.text.TextUtils;

import cn.j.hers.business.model.user.Account;
import cn.j.guang.library.util.DensityUtils;
import cn.j.guang.library.util.PrefUtils;

@Deprecated
public class UserSession {
    /**
     * Returns the user id as a decimal string, so uid 1024 gives "1024", or "" when there is no
     * account.
     */
    public static String getUserId() {
        Account account = AccountDao.getInstance().getCurrentAccount();
        return account != null ? String.valueOf(account.getUId()) : "";
    }

    public static void setState(String state) {
        Account account = AccountDao.getInstance().getCurrentAccount();
        // The in-memory state is the parsed number, while the column receives the raw string as
        // given.
        if (account != null) {
            account.setState(DensityUtils.parseNumber(state, 0).intValue());
            AccountDao.getInstance().updateAccountField(account, "state", state);
        }
    }

    public static void setName(String name) {
        Account account = AccountDao.getInstance().getCurrentAccount();
        // No-op when there is no current account.
        if (account != null) {
            account.setName(name);
            AccountDao.getInstance().updateAccountField(account, "name", name);
        }
    }

    public static String getName() {
        Account account = AccountDao.getInstance().getCurrentAccount();
        return account != null ? account.getName() : "";
    }

    public static void setPortrait(String portrait) {
        Account account = AccountDao.getInstance().getCurrentAccount();
        if (account != null) {
            account.setPortrait(portrait);
            // Persists whatever getPortrait returns after the set, not the raw argument.
            AccountDao.getInstance().updateAccountField(account, "portrait",
                    account.getPortrait());
        }
    }

    public static String getPortrait() {
        Account account = AccountDao.getInstance().getCurrentAccount();
        return account != null ? account.getPortrait() : "";
    }

    public static String getOrigin() {
        Account account = AccountDao.getInstance().getCurrentAccount();
        return account != null ? account.getOrigin() : "";
    }

    /**
     * Builds a new Account, so fields not passed in here are not carried over from any earlier
     * account. userId, level and state are parsed with 0L, 0 and 0 as the second argument.
     */
    public static void saveAccount(String userId, String state, String name, String avatar, String origin, String level, String labels) {
        Account account = new Account();
        account.setUId(DensityUtils.parseNumber(userId, 0L).longValue());
        account.setOrigin(origin);
        account.setName(name);
        account.setPortrait(avatar);
        account.setLevel(DensityUtils.parseNumber(level, 0).intValue());
        account.setState(DensityUtils.parseNumber(state, 0).intValue());
        account.setLabels(labels);
        AccountDao.getInstance().saveAccount(account);
    }

    public static boolean isLoggedIn() {
        return Account.isLoggedIn();
    }

    /**
     * A state of 0 marks a profile that is not filled in yet; saving the profile sets it to 1.
     */
    public static boolean isProfileComplete() {
        // Also false when there is no current account.
        Account account = AccountDao.getInstance().getCurrentAccount();
        return account != null && account.getState() != 0;
    }

    /** The bind state that the menu request last cached. */
    public static boolean isMobileBound() {
        // False when the key was never written.
        return PrefUtils.getBoolean("my_has_bind_mobile", false);
    }

    public static boolean hasName() {
        Account account = AccountDao.getInstance().getCurrentAccount();
        // False when there is no account or the name is null or empty.
        return account != null && !TextUtils.isEmpty(account.getName());
    }

    public static boolean isCurrentUser(String userId) {
        // The id string is parsed to a long with 0L as the second argument before being compared.
        return Account.isCurrentUser(DensityUtils.parseNumber(userId, 0L).longValue());
    }
}
