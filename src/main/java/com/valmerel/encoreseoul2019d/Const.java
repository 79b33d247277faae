package com.valmerel.encoreseoul2019d;

// The stored user info that getUserInfo hands to the page
public class Const {
    public static final String PER_FILE_PATH = "UserInfo";
    public static final String PER_ID = "id";
    public static final String PER_AGE = "age";
    public static final String PER_GENDER = "gender";
}
