/*
 * Pairs a string tag with a string value that may be null.
 */
package app.model

class TaggedValue(val tag: String, val value: String?)
