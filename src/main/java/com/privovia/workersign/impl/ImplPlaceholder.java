/*
 * Declares an empty public class with no fields or methods.
 */
package com.privovia.workersign.impl;

public class ImplPlaceholder {


}
