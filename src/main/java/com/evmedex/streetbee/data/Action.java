/*
 * Describes where a question flow goes after an answer: the next item, the end, or a numbered
 * position. It can be built from a type, a position or text, and unrecognised text leaves type
 * null and goToNumber -1.
 */
package com.evmedex.streetbee.data;

import com.evmedex.streetbee.data.QuestionItem.ActionType;

import java.io.Serializable;

public class Action implements Serializable {


	private static final long serialVersionUID = -153021086758761322L;
	public ActionType type = null;
	public int goToNumber = -1;

	public Action() {
	}

	public Action(int position) {
		goToNumber = position;
		this.type = ActionType.GOTONUMBER;
	}

	public Action(ActionType type) {
		this.type = type;
	}

	// Parses "next", "end" or "goto<number>"
	public Action(String name) {
		if (name.contentEquals("next")) {
			type = ActionType.NEXT;
		}
		if (name.contentEquals("end")) {
			type = ActionType.END;
		}

		if (name.contains("goto")) {
			type = ActionType.GOTONUMBER;

			// The four characters of "goto" are cut off, so "goto7" yields 7; if the rest does not
			// parse, goToNumber stays -1.
			String numb = name.substring(4);
			int numInt = -1;
			try {
				numInt = Integer.parseInt(numb);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}

			goToNumber = numInt;
		}
	}

}
