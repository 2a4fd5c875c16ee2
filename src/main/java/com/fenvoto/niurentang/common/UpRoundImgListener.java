/*
 * Declares an empty class with no fields, methods or behavior.
 */
package com.fenvoto.niurentang.common;

public class UpRoundImgListener {
}
