/*
 * Declares a class that currently has no fields or methods.
 */
package com.bririren.epb_handheld.common;

public class JSONUtil {
}
