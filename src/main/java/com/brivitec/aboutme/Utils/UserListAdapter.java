/*
 * Feeds a list one row per user from two lists that are matched by index, users and bitmaps. The
 * adapter keeps the caller's lists rather than copies, so changes to them show once the list view
 * refreshes.
 */
package com.brivitec.aboutme.Utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivitec.aboutme.DynamoDB.model.User;
import com.brivitec.aboutme.R;

import java.util.ArrayList;

/**
 * One row a user: name, location and the picture at the same index of the bitmap list, or the
 * default user drawable while that list is shorter.
 */
public class UserListAdapter extends BaseAdapter {
    private Context mContext;
    private ArrayList<User> m_users;
    private ArrayList<Bitmap> m_pictures;

    public UserListAdapter(Context c, ArrayList<User> users, ArrayList<Bitmap> pictures) {
        mContext = c;
        m_users = users;
        m_pictures = pictures;
    }

    /**
     * The count follows the users alone, so bitmaps past the last user are never shown.
     */
    @Override
    public int getCount() {
        return m_users.size();
    }

    @Override
    public Object getItem(int position) {
        return m_users.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses a recycled row when one is offered and inflates only when it is null. Passing the
        // parent with false gives the row layout params without attaching it.
        View row = convertView;
        if (row == null)
            row = LayoutInflater.from(mContext).inflate(R.layout.list_row_user, parent, false);

        User user = m_users.get(position);
        ((TextView) row.findViewById(R.id.userName)).setText(user.getM_name());
        ((TextView) row.findViewById(R.id.userLocation)).setText(user.getM_location());

        ImageView picture = (ImageView) row.findViewById(R.id.userPicture);
        // Both branches set the image, which matters for recycled rows: with 5 users and 3
        // bitmaps, rows 3 and 4 get the default drawable rather than a picture left over from a
        // reused row.
        if (position < m_pictures.size())
            picture.setImageBitmap(m_pictures.get(position));
        else
            picture.setImageResource(R.drawable.user);
        return row;
    }
}
