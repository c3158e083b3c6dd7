/*
 * Names the event behind a cell log row; the name becomes the row's second column.
 */
package com.example.myandroid;

// The kinds of row written to the cell log
enum CellLogType {
    BASE,
    SSI,
    CELLINFO,
    DATA
}
