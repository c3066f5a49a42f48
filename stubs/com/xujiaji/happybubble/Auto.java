/*
 * Stand-in for HappyBubble (com.xujiaji.happybubble), not served by any registry: the sides a
 * BubbleDialog may choose from by itself, by the room left around the clicked view.
 */
package com.xujiaji.happybubble;

public enum Auto {
    /** any of the four sides */
    AROUND,
    /** above or below the clicked view */
    UP_AND_DOWN,
    /** left or right of the clicked view */
    LEFT_AND_RIGHT
}
