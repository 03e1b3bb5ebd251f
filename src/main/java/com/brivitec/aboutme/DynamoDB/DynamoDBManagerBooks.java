/*
 * Reads and writes the app's DynamoDB items through DynamoDBMapper, taking a freshly built client
 * from AboutMeApp.clientManager for every operation. Scans return one page at a time. The caller
 * passes in the last evaluated key, the given list is cleared and filled with that page, and the
 * next key comes back for the following call. The ThreadPost overloads hand a PostPage,
 * PostCategory or PostBook command to DynamoDBAsyncTask along with the listener. Service errors go
 * to wipeCredentialsOnAuthError; some methods then rethrow them and others do not.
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
import com.amazonaws.services.dynamodbv2.model.DescribeTableRequest;
import com.amazonaws.services.dynamodbv2.model.DescribeTableResult;
import com.amazonaws.services.dynamodbv2.model.ResourceNotFoundException;
import com.brivitec.aboutme.AboutMeApp;
import com.brivitec.aboutme.DynamoDB.model.Books;
import com.brivitec.aboutme.DynamoDB.model.Category;
import com.brivitec.aboutme.DynamoDB.model.Pages;
import com.brivitec.aboutme.Utils.Command;
import com.brivitec.aboutme.Utils.ComparatorByAuthor;
import com.brivitec.aboutme.Utils.ComparatorByDate;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DynamoDBManagerBooks {
    /**
     * Returns the table's status text. The result is an empty string when the status is null, the
     * table does not exist or the service call fails.
     */
    public static String getTableStatus(String tablename) {
        try {
            
        	AmazonDynamoDBClient ddb =AboutMeApp.clientManager.ddb();
            DescribeTableRequest request = new DescribeTableRequest().withTableName(tablename);
            DescribeTableResult result = ddb.describeTable(request);
            String status = result.getTable().getTableStatus();
            return status == null ? "" : status;
        } catch (ResourceNotFoundException e)
        {
        }
        catch (AmazonServiceException ex) {
        	AboutMeApp.clientManager.wipeCredentialsOnAuthError(ex);
        }
         return "";
    }

    //generic insert
    public static<T> String insert(T input,String tablename){
    	AmazonDynamoDBClient ddb =AboutMeApp.clientManager.ddb();
    	DynamoDBMapper mapper = new DynamoDBMapper(ddb);
    	// The result is the text "true" only when save returns normally. Any failure, not only a
    	// service error, leaves "false".
    	String ret="false";  	
        try {
       		 // TableNameOverride writes to the given table name instead of the table the model
       		 // class maps to.
       		 mapper.save(input, new DynamoDBMapperConfig(
                new DynamoDBMapperConfig.TableNameOverride(tablename)));
       		ret="true"; 
       		} 
        catch (AmazonServiceException ex) {
        	AboutMeApp.clientManager.wipeCredentialsOnAuthError(ex);
        }
        catch (Throwable e) {
        }
        return ret;
    }

    //get the category object associated with a category id
    public static <T extends String>Category getCategory(T key) {
    	AmazonDynamoDBClient ddb =AboutMeApp.clientManager.ddb();
    	DynamoDBMapper mapper = new DynamoDBMapper(ddb);
    	// Loads by hash key only. DynamoDBMapper returns null when no item has that key.
    	Category ret = mapper.load(Category.class,key);
        return ret;
    }
    //get the book associated with the page associated
    public static <T extends String>Books getBook(T key) {
    	AmazonDynamoDBClient ddb =AboutMeApp.clientManager.ddb();
    	DynamoDBMapper mapper = new DynamoDBMapper(ddb);

    	// The key holds the hash and range keys joined by '#'. For "A#B" the load uses "A" and
    	// "B". Anything after a second '#' is ignored, and a key with no '#' fails with
    	// ArrayIndexOutOfBoundsException at temp[1].
    	String []temp= key.split("#");
    	Books ret = mapper.load(Books.class,temp[0], temp[1]);
        return ret;
    }

    /**
     * pb is passed to DynamoDBAsyncTask unchanged. The three overloads differ only in the command
     * they wrap and in the listener's result type.
     */
    public static void ThreadPost(Pages pg,ResultListener<Boolean> resultListener,Context cn,boolean pb){
    		new DynamoDBAsyncTask<Boolean>(new PostPage(pg),resultListener,cn,pb).execute();
    }
    public static void ThreadPost(Category pg,ResultListener<String> resultListener,Context cn,boolean pb){
        new DynamoDBAsyncTask<String>(new PostCategory(pg),resultListener,cn,pb).execute();
    }
    public static void ThreadPost(Books pg,ResultListener<String> resultListener,Context cn,boolean pb){
        new DynamoDBAsyncTask<String>(new PostBook(pg),resultListener,cn,pb).execute();
    }
    //Function to return List of Catagory
    public static Map<String, AttributeValue> GetCategoryList(final List<Category> resultList,
                                                              String searchterm,
                                                                Map<String, AttributeValue> lastKeyEvaluated){
        AmazonDynamoDBClient ddb=AboutMeApp.clientManager.ddb();
        DynamoDBMapper mapper = new DynamoDBMapper(ddb);

        ScanResultPage<Category> list=null;
        try {

            DynamoDBScanExpression scanExpression= new DynamoDBScanExpression();

            scanExpression.setLimit(AboutMeApp.getPreferences().getConfigSearchlimitCatagory());
            if(null!=searchterm && !searchterm.isEmpty()){
                // Category IDs are stored uppercased, so the term is uppercased like the book and
                // page searches do.
                scanExpression.addFilterCondition("CatagoryID",
                        new Condition().withComparisonOperator(ComparisonOperator.CONTAINS).
                                withAttributeValueList(new AttributeValue().withS(searchterm.toUpperCase())));
            }
            // A null start key starts the scan at the beginning of the table. A key returned by an
            // earlier call continues after that page.
            scanExpression.withExclusiveStartKey(lastKeyEvaluated);
            // The limit caps how many items DynamoDB reads per page before the filter applies. A
            // page can therefore come back with fewer matches, or none, while a next key is still
            // returned.
            scanExpression.setLimit(AboutMeApp.getPreferences().getConfigSearchlimitCatagory());

            list=mapper.scanPage(Category.class,scanExpression);

            // The caller's list is cleared here, so it only ever holds the current page.
            resultList.clear();

            resultList.addAll(list.getResults());

            // Null when the scan reached the end of the table, which callers can use to stop
            // paging.
            return list.getLastEvaluatedKey();
        }
        catch(Exception ex){
            throw ex;
        }
    }
    //Function to return List of Book of Specified Catagory
    //category should be unique Book id not the name of the book;
    public static  Map<String, AttributeValue> getBooksList(final String category,
                                                            final List<Books> resultList,
                                                                 String searchterm,Map<String, AttributeValue> lastKeyEvaluated,final long startDateMilli,final long endDateMilli ){
        AmazonDynamoDBClient ddb= AboutMeApp.clientManager.ddb();
        DynamoDBMapper mapper= new DynamoDBMapper(ddb);
        // Both bounds become yyyy-MM-dd text in the default time zone. The filter on datecreated
        // therefore compares strings, and for this fixed-width format string order follows
        // calendar order.
        SimpleDateFormat df= new SimpleDateFormat("yyyy-MM-dd");
        String startDate = df.format(startDateMilli);
        String endDate = df.format(endDateMilli);

        try {

            DynamoDBScanExpression scanExpression= new DynamoDBScanExpression();
            // Only books whose BookID equals the given category and whose Location equals the
            // user's saved location are kept.
            scanExpression.addFilterCondition("BookID",
                    new Condition().withComparisonOperator(ComparisonOperator.EQ)
                    .withAttributeValueList(new AttributeValue().withS(category)));
            scanExpression.addFilterCondition("Location",
                    new Condition().withComparisonOperator(ComparisonOperator.EQ)
                            .withAttributeValueList(new AttributeValue().withS(AboutMeApp.getPreferences().getUserLocation())));
            // A non-empty search term replaces the date range. Either the uppercased title filter
            // or the datecreated filter applies, never both.
            if(null!=searchterm && !searchterm.isEmpty()){

                scanExpression.addFilterCondition("BookTitle",
                        new Condition().withComparisonOperator(ComparisonOperator.CONTAINS).withAttributeValueList(new AttributeValue().withS(searchterm.toUpperCase())));
            }
            else
            {
                scanExpression.addFilterCondition("datecreated",
                        new Condition().withComparisonOperator(ComparisonOperator.BETWEEN.toString()).withAttributeValueList(new AttributeValue().withS(endDate),new AttributeValue().withS(startDate)));
            }
            scanExpression.setLimit(AboutMeApp.getPreferences().getConfigSearchlimitBooks());

            scanExpression.withExclusiveStartKey(lastKeyEvaluated);

            ScanResultPage<Books> latestbooks=mapper.scanPage(Books.class, scanExpression) ;

            resultList.clear();

            resultList.addAll(latestbooks.getResults());

            // Sorting happens within this page only; items from different pages are never merged
            // into one order.
            Collections.sort(resultList,new ComparatorByDate());

            return latestbooks.getLastEvaluatedKey();

        }
        catch(AmazonServiceException ex){
            AboutMeApp.clientManager.wipeCredentialsOnAuthError(ex);
            // Rethrown after the handler, so a failed scan reaches the caller and is not returned
            // as an empty page.
            throw ex;
        }


    }
    //Function to return List of Pages of Specified Book
	public static Map<String, AttributeValue> getPageList(final String book, final List<Pages> resultList,
			 Map<String, AttributeValue> lastKeyEvaluated, String searchterm,final Boolean isOPenSearch,final long startDateMilli,final long endDateMilli) {

        AmazonDynamoDBClient ddb=AboutMeApp.clientManager.ddb();
        DynamoDBMapper mapper = new DynamoDBMapper(ddb);
        SimpleDateFormat df= new SimpleDateFormat("yyyy-MM-dd");
        String startDate = df.format(startDateMilli);
        String endDate = df.format(endDateMilli);


		try {

			DynamoDBScanExpression scanExpression = new DynamoDBScanExpression();


			scanExpression.addFilterCondition("PageID",
					new Condition().withComparisonOperator(ComparisonOperator.EQ)
                    .withAttributeValueList(new AttributeValue().withS(book)));


				// The follow filter applies only to a non-open search with a non-empty follow
				// list. Otherwise pages with any Email pass.
				if(!isOPenSearch && !AboutMeApp.getPreferences().getFollowList().isEmpty()){
		            Set<String> flist=AboutMeApp.getPreferences().getFollowList();
		            ArrayList<AttributeValue> flist_a=new ArrayList<AttributeValue>();
		            // Each followed address becomes one operand of the IN condition.
		            for(String s: flist){
		            	flist_a.add(new AttributeValue().withS(s));
		            }
		            scanExpression.addFilterCondition("Email",
		                    new Condition().withComparisonOperator(ComparisonOperator.IN).withAttributeValueList(flist_a));
				}
				if(null!=searchterm && !searchterm.isEmpty()){

					scanExpression.addFilterCondition("title",
							new Condition().withComparisonOperator(ComparisonOperator.CONTAINS).withAttributeValueList(new AttributeValue().withS(searchterm.toUpperCase())));
				}


			// Unlike getBooksList, the date range applies here even when a search term is given.
			scanExpression.addFilterCondition("datecreated",
					new Condition().withComparisonOperator(ComparisonOperator.BETWEEN.toString()).withAttributeValueList(new AttributeValue().withS(endDate),new AttributeValue().withS(startDate)));

                scanExpression.setLimit(AboutMeApp.getPreferences().getConfigSearchlimitPages());
				scanExpression.withExclusiveStartKey(lastKeyEvaluated);

				final ScanResultPage<Pages> list=mapper.scanPage(Pages.class, scanExpression) ;

				 resultList.clear();

				 resultList.addAll(list.getResults());

				 // Only open searches are reordered by ComparatorByAuthor; other results keep scan
				 // order.
				 if(isOPenSearch)
					 Collections.sort(resultList,new ComparatorByAuthor());
			// Reassigning the parameter makes the method return the next page's key, or null at
			// the end of the table.
			lastKeyEvaluated=list.getLastEvaluatedKey();

		}catch(AmazonServiceException ex){
			AboutMeApp.clientManager.wipeCredentialsOnAuthError(ex);
			// Rethrown, and any other failure passes through, so the caller tells a failed scan
			// from an empty one.
			throw ex;
		}

		return lastKeyEvaluated;
	}

    //generic update
    public static<T> void update(T input){
    	// Saves to the table the model class maps to, with no table override. Service errors go to
    	// the handler and are not rethrown, so the caller gets no sign of failure.
    	AmazonDynamoDBClient ddb =AboutMeApp.clientManager.ddb();
    	DynamoDBMapper mapper = new DynamoDBMapper(ddb);
        try {
       		 mapper.save(input);
        }
        catch (AmazonServiceException ex) {
        	AboutMeApp.clientManager.wipeCredentialsOnAuthError(ex);
        }

    }


    //generic delete
    public static<T> void delete(T input){
    	// Deletes the item matching the object's key. Errors are handled as in update.
    	AmazonDynamoDBClient ddb =AboutMeApp.clientManager.ddb();
    	DynamoDBMapper mapper = new DynamoDBMapper(ddb);
        try {
       		 mapper.delete(input);
        }
        catch (AmazonServiceException ex) {
        	AboutMeApp.clientManager.wipeCredentialsOnAuthError(ex);
        }
    }


    /**
     * Deletes the whole TABLE_NAME_BOOKS table.
     */
    public static void cleanUp() {
    	AmazonDynamoDBClient ddb =AboutMeApp.clientManager.ddb();
        DeleteTableRequest request = new DeleteTableRequest()
                .withTableName(Constants.TABLE_NAME_BOOKS);
        try {
            // A service error, including one for a missing table, is passed to the handler and not
            // rethrown.
            ddb.deleteTable(request);
        } catch (AmazonServiceException ex) {
        	AboutMeApp.clientManager.wipeCredentialsOnAuthError(ex);
        }
    }

    /**
     * Adds a book and raises its category's book count. The category is read and saved first, then
     * the book is inserted into "Book", the same name as Constants.TABLE_NAME_BOOKS. The result is
     * only the insert's "true" or "false".
     */
    private static class PostBook implements Command<String> {
        private Books m_book;

        public PostBook(Books p) {
            m_book = p;
        }

        @Override
        public String execute()  throws IOException, IllegalStateException{

            // The book's getMbookID value serves as the category key. A null load result makes the
            // next line throw NullPointerException.
            Category category= DynamoDBManagerBooks.getCategory(m_book.getMbookID());
            category.setM_noOfBooks(category.getM_noOfBooks()+1);
            DynamoDBManagerBooks.update(category);
            return DynamoDBManagerBooks.insert(m_book, "Book");
        }

    }


    /**
     * Inserts the category into the "Category" table and returns insert's text result.
     */
    private static class PostCategory implements Command<String> {
        private Category m_category;

        public PostCategory(Category p) {
            m_category = p;
        }

        @Override
        public String execute()  throws IOException, IllegalStateException{
            return DynamoDBManagerBooks.insert(m_category, "Category");
        }

    }

    /**
     * Adds a page and increments its book's page count. The page's ID must have the 'hash#range'
     * form that getBook splits.
     */
    private static class PostPage implements Command<Boolean> {
        private Pages m_page;

        public PostPage(Pages p) {
            m_page = p;
        }

        @Override
        public Boolean execute()  throws IOException, IllegalStateException{
            Books book= DynamoDBManagerBooks.getBook(m_page.getM_pageID());
            book.setM_noOfPages(book.getM_noOfPages()+1);
            DynamoDBManagerBooks.update(book);
            // Turns insert's text result into a Boolean, ignoring case.
            return DynamoDBManagerBooks.insert(m_page, "Pages").equalsIgnoreCase("true");
        }

    }

}
