/*
 * Declares a class whose only member is an empty private method.
 */
package com.cyvazo.capture.utils;

public class javaConver {
    private void fun(){
    }
}
