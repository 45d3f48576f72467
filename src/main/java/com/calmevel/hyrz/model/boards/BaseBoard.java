/*
 * Empty base type for the rows in BoardAdapter's list; the NormalBoard rows it creates extend it.
 */
package com.calmevel.hyrz.model.boards;

public class BaseBoard {
}
