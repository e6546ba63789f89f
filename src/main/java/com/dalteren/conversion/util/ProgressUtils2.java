package com.dalteren.conversion.util;

/**
 * The picture screens' name for the loading dialog of ProgressUtils.
 */
public class ProgressUtils2 extends ProgressUtils {
}
