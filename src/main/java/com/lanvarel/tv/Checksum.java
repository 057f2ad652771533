/*
 * Derives an int by XOR-folding the parsed numeric token plus each offset 0 to 30 into a seed of
 * 31; a token that fails to parse yields userId instead.
 */
package com.lanvarel.tv;

class Checksum {
    private int value;

    Checksum(String token, int userId) {
        int result = 31;
        try {
            for (int i = 0; i < 31; i++) {
                result = result ^ (Integer.parseInt(token) + i);
            }
            value = result;
        } catch (Exception e) {
            value = userId;
            e.printStackTrace();
        }
    }

    public int value() {
        return value;
    }
}
