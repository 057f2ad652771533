/*
 * Adds no members of its own, so all its behaviour comes from its superclass.
 */
package com.lanvarel.tv;

import com.google.a.a.c.b_2;

public class ApiClient extends b_2 {
}
