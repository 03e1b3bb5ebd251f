package com.brivitec.aboutme;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.Looper;

import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBMapper;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodbv2.model.CreateTableRequest;
import com.amazonaws.services.dynamodbv2.model.ResourceNotFoundException;
import com.brivitec.aboutme.Cognito.AmazonClientManager;
import com.brivitec.aboutme.DynamoDB.DynamoDBManagerUsers;
import com.brivitec.aboutme.DynamoDB.model.User;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.GsonBuilder;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Base of the tests: each starts with empty tables on the local services (stubs/start) and none
 * of the app's static state from the test before.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    @Before
    public void resetAppState() throws Exception {
        setStatic(AmazonClientManager.class, "provider", null);
        setStatic(CatalogActivity.class, "sInstance", null);
        setStatic(ShelfActivity.class, "sInstance", null);
        setStatic(PageListActivity.class, "sInstance", null);
        SideBarActivity.mInstance = null;
        AmazonDynamoDBClient ddb = AboutMeApp.clientManager.ddb();
        try (FileReader definitions = new FileReader("src/main/aws/tables.json")) {
            for (CreateTableRequest table : new GsonBuilder()
                    .setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE).create()
                    .fromJson(definitions, CreateTableRequest[].class)) {
                try {
                    ddb.deleteTable(table.getTableName());
                    while (true) {
                        ddb.describeTable(table.getTableName());
                        Thread.sleep(5);
                    }
                } catch (ResourceNotFoundException e) {
                    // deleted, or the first run
                }
                ddb.createTable(table);
            }
        }
        AmazonClientManager.ClearAuth();
        setStatic(AmazonClientManager.class, "provider", null);
    }

    /** Runs the main looper, advancing its clock, until the condition holds (20 s at most). */
    static void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                fail("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    static DynamoDBMapper mapper() {
        return new DynamoDBMapper(AboutMeApp.clientManager.ddb());
    }

    /** The device's Google account, with the token the sign-in asks for. */
    static Account addGoogleAccount(String email, String token) {
        Account account = new Account(email, "com.google");
        AccountManager accounts = AccountManager.get(AboutMeApp.getAboutMeContext());
        accounts.addAccountExplicitly(account, null, null);
        accounts.setAuthToken(account, com.brivitec.aboutme.Utils.Const.GOOGLE_SERVICE_ACCOUNT_AUTHTOKEN, token);
        return account;
    }

    /** Leaves a user signed in as the Google sign-in does: Cognito logins, Users and preferences. */
    static void signIn(String email, String name, String location) {
        AmazonClientManager.addLogins("accounts.google.com", "token-" + email);
        User user = new User();
        user.setM_id(email);
        user.setM_name(name);
        user.setM_location(location);
        DynamoDBManagerUsers.UpdateLoggedInUserInfo(user);
    }

    static String read(String path) throws IOException {
        return new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(path)), "UTF-8");
    }

    private static void setStatic(Class<?> owner, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
