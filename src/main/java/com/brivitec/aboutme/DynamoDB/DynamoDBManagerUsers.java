/*
 * Reads and writes user records in the DynamoDB Users table through DynamoDBMapper, building a new
 * mapper over the client from AboutMeApp.clientManager on every call. GetAllUsers returns one
 * filtered scan page at a time, together with the key to resume from. insert, getUser and delete
 * are the save, load and remove steps that the profile and follow operations build on.
 * UpdateLoggedInUserInfo and UpdateFollowList change stored records and then copy the result into
 * the local Preferences. The Thread methods wrap these two operations in Command objects and run
 * them through DynamoDBAsyncTask, while insert, delete, cleanUp and UpdateLoggedInUserInfo pass
 * service errors to wipeCredentialsOnAuthError.
 */
package com.brivitec.aboutme.DynamoDB;

import android.content.Context;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBMapper;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBMapperConfig;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBScanExpression;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.ScanResultPage;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.ComparisonOperator;
import com.amazonaws.services.dynamodbv2.model.Condition;
import com.amazonaws.services.dynamodbv2.model.DeleteTableRequest;
import com.brivitec.aboutme.AboutMeApp;
import com.brivitec.aboutme.DynamoDB.model.User;
import com.brivitec.aboutme.Utils.Command;
import com.brivitec.aboutme.Utils.Preferences;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class DynamoDBManagerUsers {

    /**
     * Fills resultList with one scan page of users and returns the last evaluated key. Pass that
     * key back as lastKeyEvaluated to get the next page, and start with null. tasktype picks the
     * filter: GETUSERS matches Displayname against val, while GETLIKERS and GETFOLLOWERS keep only
     * the UserIDs listed in emailids.
     */
    public static
    Map<String, AttributeValue> GetAllUsers(String val,
                                            Map<String, AttributeValue> lastKeyEvaluated,
                                            List<User> resultList,
                                            ArrayList<String> emailids, String tasktype) {
        final AmazonDynamoDBClient ddb = AboutMeApp.clientManager.ddb();
        DynamoDBMapper mapper = new DynamoDBMapper(ddb);
        try {
            DynamoDBScanExpression scanExpression = new DynamoDBScanExpression();
            if (tasktype == "GETUSERS") {
                if (val != null && !val.isEmpty()) {
                    // val is uppercased before the CONTAINS test, which is case-sensitive, so a
                    // search for "ann" looks for "ANN" inside Displayname.
                    scanExpression.addFilterCondition("Displayname", new Condition()
                            .withComparisonOperator(ComparisonOperator.CONTAINS).withAttributeValueList(new AttributeValue().withS(val.toUpperCase())));
                }
            }else if(tasktype == "GETLIKERS" || tasktype == "GETFOLLOWERS"){
                // An empty emailids list adds no filter, so the page then holds every scanned user
                // rather than none.
                if(emailids.size()>0) {
                    ArrayList<AttributeValue> flist_a = new ArrayList<AttributeValue>();
                    for(String s: emailids){
                        flist_a.add(new AttributeValue().withS(s));
                    }
                    scanExpression.addFilterCondition("UserID", new Condition()
                            .withComparisonOperator(ComparisonOperator.IN).withAttributeValueList(flist_a));
                }
            }

            // A null start key begins the scan at the start of the table.
            scanExpression.withExclusiveStartKey(lastKeyEvaluated);
            // The limit caps how many items DynamoDB reads per request before the filter runs. A
            // page can therefore hold fewer than 50 matches, even none, while more remain; only a
            // null returned key means the scan is finished.
            scanExpression.setLimit(50);
            ScanResultPage<User> list = mapper.scanPage(User.class, scanExpression);
            // The caller's list is cleared first, so it holds only this page and never builds up
            // across pages.
            resultList.clear();
            resultList.addAll(list.getResults());
            return list.getLastEvaluatedKey();
        } catch (Exception ex) {
            throw ex;
        }
    }

    /**
     * Saves input into the named table, overriding the table named in its class annotation.
     * Returns true on success and false after an AmazonServiceException; any other throwable
     * reaches the caller.
     */
    public static <T> Boolean insert(T input, String tablename) {
        final AmazonDynamoDBClient ddb = AboutMeApp.clientManager.ddb();
        DynamoDBMapper mapper = new DynamoDBMapper(ddb);
        Boolean result = false;
        try {
            try {
                mapper.save(input, new DynamoDBMapperConfig(new DynamoDBMapperConfig.TableNameOverride(tablename)));
                result = true;
            } catch (AmazonServiceException ex) {
                AboutMeApp.clientManager.wipeCredentialsOnAuthError(ex);
                result = false;
            }
        } catch (Throwable e) {
            throw e;
        }
        return result;
    }

     /**
      * Loads the User whose UserID hash key equals key; the mapper returns null when no such item
      * exists, and the callers here check for that.
      */
     public static <T extends String>  User getUser(T key) {

        final AmazonDynamoDBClient ddb = AboutMeApp.clientManager.ddb();
        DynamoDBMapper mapper = new DynamoDBMapper(ddb);
        User user = mapper.load(User.class, key);
        return user;
    }

    /**
     * Deletes the item matching input's keys from the table its class names; a service error goes
     * to the credential check and is not rethrown.
     */
    public static <T> void delete(T input) {
        final AmazonDynamoDBClient ddb = AboutMeApp.clientManager.ddb();
        DynamoDBMapper mapper = new DynamoDBMapper(ddb);
        try {
            mapper.delete(input);
        } catch (AmazonServiceException ex) {
            AboutMeApp.clientManager.wipeCredentialsOnAuthError(ex);
        }
    }

    /**
     * Drops the whole Book table, not rows in it; service errors go to the credential check and
     * are not rethrown.
     */
    public static void cleanUp() {
        final AmazonDynamoDBClient ddb = AboutMeApp.clientManager.ddb();
        DeleteTableRequest request = new DeleteTableRequest().withTableName("Book");
        try {
            ddb.deleteTable(request);
        } catch (AmazonServiceException ex) {
            AboutMeApp.clientManager.wipeCredentialsOnAuthError(ex);
        }
    }



    /**
     * Command wrapper that runs UpdateLoggedInUserInfo through DynamoDBAsyncTask.
     */
    private static class UpdateUser implements Command<String> {
        /**
         * The user data that execute saves; the no-argument constructor leaves it null.
         */
        private User m_pref;

        public UpdateUser(User pref) {
            m_pref = pref;
        }

        public UpdateUser() {
        }

        @Override
        public String execute() throws IOException, IllegalStateException {
            return UpdateLoggedInUserInfo(m_pref);
        }
    }

    /**
     * Creates or updates the logged-in user's record and copies it into Preferences only after the
     * save succeeds. Returns "true" or "false" as a string to match the String command.
     */
    public static String UpdateLoggedInUserInfo(User updateUserPreference) {
        User u;
        String result = "false";
        try {
            u = getUser(updateUserPreference.getM_id());
            // For an existing record only name, photo and location come from the argument, so
            // follow list, reputation and join date stay as stored; setM_location ignores an empty
            // location.
            if (u != null) {
                u.setM_name(updateUserPreference.getM_name());
                u.setM_profilePhoto(updateUserPreference.getM_profilePhoto());
                u.setM_location(updateUserPreference.getM_location());
            } else {
                // A new user is the argument object itself, stamped with today's date as
                // yyyy-MM-dd and given one fixed entry in its reputation set.
                u = updateUserPreference;
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                u.setM_dateJoined(df.format(new Date()));
                u.getM_reputation().add("admin@mail.example");
            }
            // Request the larger size of the profile photo
            if (u.getM_profilePhoto() != null && !u.getM_profilePhoto().isEmpty())
                u.setM_profilePhoto(u.getM_profilePhoto().replace("=50", "=80"));
            // A failed save leaves the preferences as they were and returns "false".
            if (!insert(u, "Users"))
                return result;
            // Preferences mirrors the saved record, except the Google+ id, which is taken from the
            // argument rather than the loaded record.
            Preferences userPreference = new Preferences(AboutMeApp.getAboutMeContext());
            userPreference.setUserDisplayname(u.getM_name());
            userPreference.setUserProfilephoto(u.getM_profilePhoto());
            userPreference.setUserId(u.getM_id());
            userPreference.setUserDatejoined(u.getM_dateJoined());
            userPreference.setUserLocation(u.getM_location());
            userPreference.setUserUniquegplusid(updateUserPreference.getM_unqGplusID());
            // Both local collections are cleared before refilling, so ids no longer in the record
            // do not stay in Preferences.
            userPreference.getUserReputation().clear();
            for (String id : u.getM_reputation()) {
                userPreference.setUserReputation(id);
            }
            userPreference.getFollowList().clear();
            for (String id : u.getM_follow()) {
                userPreference.setFollowList(id);
            }
            result = "true";
        } catch (AmazonServiceException ex) {
            // getUser runs inside this try, so its service errors also land here and the result
            // stays "false".
            AboutMeApp.clientManager.wipeCredentialsOnAuthError(ex);
        }
        return result;
    }

    /**
     * Runs UpdateLoggedInUserInfo through DynamoDBAsyncTask, handing it the listener, the context
     * and the progress-bar flag.
     */
    public static void ThreadUpdateUser(User pref, ResultListener<String> stringResultListener, Context context, boolean showProgressBar) {
        new DynamoDBAsyncTask<String>(new UpdateUser(pref), stringResultListener, context, showProgressBar).execute();
    }

     /**
      * Makes the logged-in user follow userid. The follower's id goes into the target's reputation
      * set and userid goes into the follower's follow list, and both records are saved. It returns
      * false when either user is missing, the target is already followed, a save fails or any
      * exception occurs; otherwise true.
      */
     public static Boolean UpdateFollowList(String userid) {
         User target;
         User follower;
         Boolean result = false;
         try {
             target = getUser(userid);
             if (target != null) {
                 follower = getUser(AboutMeApp.getPreferences().getUserId());
                 if (follower != null) {
                     // Following a user already in the follow list writes nothing and returns
                     // false.
                     if (follower.getM_follow().contains(userid)) {
                         result = false;
                     } else {
                         if (target.getM_reputation() == null)
                             target.setM_reputation(new HashSet<String>());

                         // The follower's record is saved only after the target's, the local
                         // list only after both, and a failed second save takes the first back.
                         target.getM_reputation().add(AboutMeApp.getPreferences().getUserId());
                         // If the target save fails, nothing has changed on the server yet, so
                         // returning at once needs no rollback.
                         if (!insert(target, "Users"))
                             return false;
                         follower.getM_follow().add(userid);
                         result = insert(follower, "Users");
                         if (result) {
                             AboutMeApp.getPreferences().setFollowList(userid);
                         } else {
                             // Rollback takes the follower's id back off the target and resaves
                             // it. The result of that save is not checked, and the method still
                             // returns false.
                             target.getM_reputation().remove(AboutMeApp.getPreferences().getUserId());
                             insert(target, "Users");
                         }
                     }
                 }
             }
         }catch(Exception e){
            // Any exception from a load or a save becomes false instead of reaching the caller.
            result =false;
         }
         return result;
     }

    /**
     * Command that holds the id to follow and, when executed, runs the static UpdateFollowList
     * with it.
     */
    private static class UpdateFollowList implements Command<Boolean> {
        private String m_tofollow;

        public UpdateFollowList(String userid) {
            m_tofollow = userid;
        }

        public UpdateFollowList() {
        }

        @Override
        public Boolean execute() throws IOException, IllegalStateException {

            return DynamoDBManagerUsers.UpdateFollowList(m_tofollow);
        }
    }

    /**
     * Wraps UpdateFollowList in a command for DynamoDBAsyncTask.
     */
    public static void ThreadUpdateFollowList(String tofollow, ResultListener<Boolean> stringResultListener, Context context, boolean showProgressBar) {
        new DynamoDBAsyncTask<Boolean>(new
                UpdateFollowList(tofollow), stringResultListener, context, showProgressBar).execute();
    }
}
