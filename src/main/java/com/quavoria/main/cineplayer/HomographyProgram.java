/*
 * Declares an empty public class with no fields or methods.
 */
package com.quavoria.main.cineplayer;

public class HomographyProgram {
}
