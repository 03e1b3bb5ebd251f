package com.brivitec.aboutme;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBMapper;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodbv2.model.CreateTableRequest;
import com.amazonaws.services.dynamodbv2.model.ResourceNotFoundException;
import com.amazonaws.services.s3.AmazonS3Client;
import com.brivitec.aboutme.Cognito.AmazonClientManager;
import com.brivitec.aboutme.DynamoDB.DynamoDBManagerUsers;
import com.brivitec.aboutme.DynamoDB.model.Books;
import com.brivitec.aboutme.DynamoDB.model.Category;
import com.brivitec.aboutme.DynamoDB.model.Pages;
import com.brivitec.aboutme.DynamoDB.model.User;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.GsonBuilder;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

/**
 * Base of the tests: each starts with empty tables on the local services (stubs/start) and none
 * of the app's static state from the test before.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    static final String AUTHOR = "author@mail.example";
    /** The PAGE_ID (bookID#title) of the book whose page list the page tests open. */
    static final String BOOK = "TRAVEL#ROADS-" + AUTHOR;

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

    /** Waits until the AsyncTasks started so far, which run one after another, are done. */
    static void waitForTasks() throws InterruptedException {
        FutureTask<Void> mark = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(mark);
        waitUntil("the tasks started before", mark::isDone);
        shadowOf(Looper.getMainLooper()).idle();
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

    /** A client of the local S3, as S3utility builds it. */
    static AmazonS3Client s3() {
        return AmazonClientManager.atEndpoint(
                new AmazonS3Client(AmazonClientManager.getProviderInstance()), R.string.s3_endpoint);
    }

    /**
     * A page of BOOK by AUTHOR ("Jane Author"), created today, liked once by its author: DynamoDB
     * takes no empty set, and a page the app posts always holds a liker.
     */
    static Pages newPage(String title, String message) {
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        Pages page = new Pages();
        page.setM_pageID(BOOK);
        page.setM_title(title + "#" + today + "#" + AUTHOR);
        page.setM_dateCreated(today);
        page.setM_authorID(AUTHOR);
        page.setM_authorName("JANE AUTHOR");
        page.setM_message(message);
        page.setM_likes("1");
        page.getM_likers().add(AUTHOR);
        return page;
    }

    /** BOOK's page list, as the shelf opens it. */
    /** Searches as the search box does: a new ACTION_SEARCH intent to the singleTop screen. */
    static void search(ActivityController<?> screen, String query) {
        screen.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query));
    }

    static PageListActivity pageList() {
        return Robolectric.buildActivity(PageListActivity.class, new Intent().putExtra("PAGE_ID", BOOK))
                .setup().get();
    }

    /** Opens the first page of BOOK's list by a tap on its row. */
    static PageFullViewActivity openPage() throws InterruptedException {
        PageListActivity list = pageList();
        ListView rows = (ListView) list.findViewById(R.id.PagesList);
        waitUntil("the page listed", () -> rows.getAdapter().getCount() > 0);
        rows.performItemClick(null, 0, 0);
        return Robolectric.buildActivity(PageFullViewActivity.class, shadowOf(list).getNextStartedActivity())
                .setup().get();
    }


    static void saveCategory(String id, int books) {
        Category category = new Category();
        category.setM_categoryID(id);
        category.setM_noOfBooks(books);
        mapper().save(category);
    }

    /** The day, as the app stores dates, that many days before now. */
    static String daysAgo(int days) {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() - days * 86400000L));
    }

    static void saveBook(String category, String title, String location, int daysOld) {
        Books book = new Books();
        book.setMbookID(category);
        book.setM_title(title);
        book.setM_location(location);
        book.setM_dateCreated(daysAgo(daysOld));
        mapper().save(book);
    }

    /** Waits until no "loading..." dialog shows. */
    static void waitForLoads() throws InterruptedException {
        waitUntil("the list loaded", () -> ShadowDialog.getShownDialogs().stream()
                .noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
    }

    /** Waits until no "loading..." dialog shows, then gives the titles the list's rows show. */
    static List<String> shownTitles(ListView list) throws InterruptedException {
        waitForLoads();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            titles.add(((TextView) list.getAdapter().getView(i, null, list)
                    .findViewById(R.id.TitleItem)).getText().toString());
        return titles;
    }

    /** Taps a row of the screen's list; gives the intent the screen starts, if any. */
    static Intent tap(SideBarActivity screen, int row) {
        shadowOf(screen.mlist).performItemClick(row);
        return shadowOf(screen).getNextStartedActivity();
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
