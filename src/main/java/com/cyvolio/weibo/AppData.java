/*
 * Declares an empty public class with no fields or methods.
 */
package com.cyvolio.weibo;

public class AppData
{
}
