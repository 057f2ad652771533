/* Empty stand-in for the obfuscated base class com.google.a.a.c.b_2 (ApiClient extends it). */
package com.google.a.a.c;

public class b_2 {
}
