/*
 * Returns the given name when the fixed string cannot be parsed as an integer, since the parse
 * then throws and the catch returns name.
 */
package com.lanvarel.tv;

class FallbackText {
    static String orDefault(String name){
        try {
            return "hello"+Integer.parseInt("com.examplestudio.livestreaming");
        }catch (Exception e){
            return name;
        }
    }
}
