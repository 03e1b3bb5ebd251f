package com.brivitec.aboutme.Utils;

import com.brivitec.aboutme.DynamoDB.model.Books;

import java.util.Comparator;

/**
 * Orders Books newest first by their creation date, as Books.compareTo does.
 */
public class ComparatorByDate implements Comparator<Books> {

    @Override
    public int compare(Books o1, Books o2) {
        return o1.compareTo(o2);
    }
}
