/*
 * Adapts a list to rows of list_row_item, and chooses how to fill each row from the canonical
 * class name of the context that hosts it. A CatalogActivity shows Category items, a ShelfActivity
 * shows Books, and a PageListActivity shows Pages, so the list must hold that type or the cast
 * throws ClassCastException. Titles are cut at a separator and recased by GetCamelFormattedText.
 * The list is held, not copied, so later changes to it appear in the rows.
 */
package com.brivitec.aboutme.Utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivitec.aboutme.DynamoDB.model.Books;
import com.brivitec.aboutme.DynamoDB.model.Category;
import com.brivitec.aboutme.DynamoDB.model.Pages;
import com.brivitec.aboutme.R;

import java.util.ArrayList;

public class ListItemAdapter<T> extends BaseAdapter {
    private Context mContext;
    private ArrayList<T> m_list;

    public ListItemAdapter(Context c, ArrayList<T> list) {
        mContext = c;
        m_list = list;
    }

    @Override
    public int getCount() {
        // The row count follows the size of the held list at the moment it is called.
        return m_list.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    // Fill a list row for the item, depending on which activity hosts the adapter
    public View getView(int position, View convertView, ViewGroup parent) {
        View grid;
        // Reuses convertView when one is given and inflates a new row only otherwise; fields that
        // no branch below sets keep whatever a reused row already showed.
        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (convertView == null) {

            grid = inflater.inflate(R.layout.list_row_item, null);

        }
        else {
            grid = convertView;
        }

        ImageView imageView = (ImageView)grid.findViewById(R.id.imageViewBG);
        TextView title = (TextView) grid.findViewById(R.id.TitleItem);
        TextView author = (TextView) grid.findViewById(R.id.Author);
        TextView count = (TextView) grid.findViewById(R.id.Count);
        TextView date = (TextView) grid.findViewById(R.id.Date);

        // Catalog rows hide the author and date and drop the layout weight of the title and count
        // to 0, so they take only the space of their content.
        if(mContext.getClass().getCanonicalName().equalsIgnoreCase("com.brivitec.aboutme.CatalogActivity")) {
            author.setVisibility(View.GONE);

            Category c = (Category)m_list.get(position);

            // Only the text before the first "-" is shown; for example "science fiction-42"
            // becomes "Science Fiction".
            title.setText(GetCamelFormattedText(c.getM_categoryID().split("-")[0]));
            count.setText("No of books : " + c.getM_noOfBooks());

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0);
            title.setLayoutParams(params);

            params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0);
            count.setLayoutParams(params);

            date.setVisibility(View.GONE);
        }
        else if(mContext.getClass().getCanonicalName().equalsIgnoreCase("com.brivitec.aboutme.ShelfActivity")) {
            Books b = (Books)m_list.get(position);

            title.setText(GetCamelFormattedText(b.getM_title().split("-")[0]));
            author.setText("Location : " + b.getM_location());
            count.setText("No of pages : " + b.getM_noOfPages());
            date.setText("Date created : " + b.getM_dateCreated());
        }
        else if(mContext.getClass().getCanonicalName().equalsIgnoreCase("com.brivitec.aboutme.PageListActivity")) {
            Pages p = (Pages)m_list.get(position);

            // Page titles are cut at the first "#" instead of "-".
            title.setText(GetCamelFormattedText(p.getM_title().split("#")[0]));
            author.setText("Author : " + p.getM_authorName());
            count.setText("Posted date : " + p.getM_dateCreated());
            date.setVisibility(View.GONE);
        }

        return grid;
    }

    /**
     * Upper-cases the first character and every character that follows a space, and lower-cases
     * all the others; for example "hELLO wORLD" becomes "Hello World". An empty string throws
     * StringIndexOutOfBoundsException at charAt(0). Each step builds a new String, so the cost
     * grows with the square of the length.
     */
    private String GetCamelFormattedText(String text)
    {
        String ret="";
        char curr = text.charAt(0);
        ret+=Character.toUpperCase(curr);
        for(int i=1;i<text.length();i++)
        {
            curr = text.charAt(i);
            if(text.charAt(i - 1) == ' ')
                ret+=Character.toUpperCase(curr);
            else
                ret+=Character.toLowerCase(curr);
        }

        return ret;
    }
}
