/*
 * Declares an empty public class in the pay package with no fields or methods.
 */
package com.brasalia.pay;

public class PayNativeWrapper {
}
