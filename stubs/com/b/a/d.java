/* Stand-in for the permission-helper callback (obfuscated com.b.a.d): a() = granted, a(message) = denied. */
package com.b.a;

public interface d {
    void a();
    void a(String message);
}
