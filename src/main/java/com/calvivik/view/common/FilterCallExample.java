/*
 * Declares an empty final class with no fields, methods or constructors of its own.
 */
package com.calvivik.view.common;

public final class FilterCallExample
{

}
