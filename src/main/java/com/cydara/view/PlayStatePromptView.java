/*
 * Declares an empty class with no fields or behavior.
 */
package com.cydara.view;

public class PlayStatePromptView {
}
