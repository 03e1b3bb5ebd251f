/*
 * Plain stand-in for the Google Play services class of the same name, because Play services
 * can't be had here (see README). Its AccountApi and PeopleApi work on the device account a
 * GoogleApiClient is connected to; the profile comes from that account's AccountManager user
 * data ("displayName", "imageUrl", "id", "location"), with defaults made from the account name.
 */
package com.google.android.gms.plus;

import android.accounts.AccountManager;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.plus.model.people.Person;

public final class Plus {

    public static final class PlusOptions {

        private PlusOptions() {
        }

        public static Builder builder() {
            return new Builder();
        }

        public static final class Builder {

            private Builder() {
            }

            public PlusOptions build() {
                return new PlusOptions();
            }
        }
    }

    public static final Api<PlusOptions> API = new Api<PlusOptions>("Plus.API");

    public static final Scope SCOPE_PLUS_LOGIN =
            new Scope("https://www.googleapis.com/auth/plus.login");

    public static final Account AccountApi = new Account() {
        @Override
        public String getAccountName(GoogleApiClient client) {
            android.accounts.Account account = client.getConnectedAccount();
            return account != null ? account.name : null;
        }

        @Override
        public void clearDefaultAccount(GoogleApiClient client) {
            client.clearChosenAccount();
        }

        @Override
        public void revokeAccessAndDisconnect(GoogleApiClient client) {
            client.clearChosenAccount();
            client.disconnect();
        }
    };

    public static final People PeopleApi = new People() {
        @Override
        public Person getCurrentPerson(GoogleApiClient client) {
            android.accounts.Account account = client.getConnectedAccount();
            if (account == null) {
                return null;
            }
            AccountManager manager = AccountManager.get(client.getContext());

            String displayName = manager.getUserData(account, "displayName");
            if (displayName == null) {
                int at = account.name.indexOf('@');
                displayName = at >= 0 ? account.name.substring(0, at) : account.name;
            }
            String id = manager.getUserData(account, "id");
            if (id == null) {
                id = account.name;
            }
            return new Person(displayName, manager.getUserData(account, "imageUrl"), id,
                    manager.getUserData(account, "location"));
        }
    };

    private Plus() {
    }
}
