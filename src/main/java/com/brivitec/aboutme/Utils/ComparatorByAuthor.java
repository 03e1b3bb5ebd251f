/*
 * Orders Pages by author ID through String.compareTo, which is case-sensitive.
 */
package com.brivitec.aboutme.Utils;

import com.brivitec.aboutme.DynamoDB.model.Pages;

import java.util.Comparator;

public class ComparatorByAuthor implements Comparator<Pages> {

    public ComparatorByAuthor() {
    }

    @Override
    public int compare(Pages o1, Pages o2) {
        return o1.getM_authorID().compareTo(o2.getM_authorID());
    }
}
