/*
 * Plain holder for a category's id and name. The no-argument constructor gives id 1 and an empty
 * name, and channels are matched to categories by id.
 */
package com.lanvarel.tv;

public class Category {
    private int id;
    private String name;

    public Category(){
        id = 1;
        name = "";
    }

    public Category(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
