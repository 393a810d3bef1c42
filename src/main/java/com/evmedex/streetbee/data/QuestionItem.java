/*
 * Models one question of a form: its kind, its wording, the options or value limits for that kind,
 * the Actions to follow, and the user's response. The QustionsType constructor keeps the type
 * string and the enum in step, while setType and setQustionType each change only one of them.
 * getFackeItems builds a fixed sample list with one item per kind via getItemByType, which fills
 * only the settings that kind uses.
 */
package com.evmedex.streetbee.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;

public class QuestionItem implements Serializable {

	private static final long serialVersionUID = 6577638254584114252L;

	public static final String QUSTION_ITEM_KEY = "QUSTION_ITEM_KEY";

	/**
	 * Targets for Action: jump to a numbered position, continue, or finish.
	 */
	public enum ActionType {
		GOTONUMBER, NEXT, END
	}

	/**
	 * Constant names match the lowercase strings that the QustionsType constructor stores in type.
	 */
	public enum QustionsType {
		checkbox, choice, multiple, number, date, text, photo, video, audio, location, address, phone
	}

	/**
	 * Left null by the no-argument constructor; only the QustionsType constructor or
	 * setQustionType sets it.
	 */
	private QustionsType qustionType;
	private int qustionPosition;

	private String type = "";
	private String title = "";
	private String text = "";

	/**
	 * Checkbox branches. Each starts as an empty Action with null type and goToNumber -1; the
	 * sample checkbox sets NEXT for checked and END for unchecked.
	 */
	private Action action_checked = new Action();

	private Action action_unchecked = new Action();

	private boolean action_isChecked = false;

	private boolean gps = false;

	private String normalUrl = "";
	private String thumbRectUrl = "";

	/**
	 * Starts as an empty Answer, so getUserResponse returns non-null unless setUserResponse(null)
	 * is called.
	 */
	private Answer userResponse = new Answer();

	/**
	 * Selection count limits for the multiple kind; the sample allows 1 to 3 of its 4 options.
	 */
	private int minQustions = 0;
	private int maxQustions = 0;

	private ArrayList<Answer> options = new ArrayList<>();

	/**
	 * Value range for the number kind, kept as doubles; the sample uses 4 to 90 with fractions
	 * off.
	 */
	private double minInt = 0.0;
	private double maxInt = 0.0;

	/**
	 * Length bounds for the text kind; the sample uses 3 to 50.
	 */
	private int minStringLength = 0;
	private int maxStringLength = 0;

	private boolean float_allowed = false;

	/**
	 * Both default to the moment this object is created, because Calendar.getInstance returns the
	 * current time; the sample date item keeps these defaults.
	 */
	private Calendar minDate = Calendar.getInstance();
	private Calendar maxDate = Calendar.getInstance();

	private boolean auto = false;

	private boolean useGallery = true;

	private int idQuestion = 0;

    private int maxImageSize = 876;

    /**
     * Media count bounds default to 1 and 1 and are reached through getMinMediaContent and
     * getMaxMediaContent.
     */
    private int minMedia = 1;

    private int maxMedia = 1;

    /**
     * Stays -1 until setTaskReservedId is called.
     */
    private int taskReservedId = -1;

	public QuestionItem() {
	}

	public QuestionItem(QustionsType qType) {
		type = qType.name();
		qustionType = qType;
	}

	/**
	 * Returns a new list of twelve items, one per QustionsType, with date last. It reads no state
	 * of this instance, so any QuestionItem can call it.
	 */
	public ArrayList<QuestionItem> getFackeItems() {
		ArrayList<QuestionItem> fackeItems = new ArrayList<>();
		fackeItems.add(getItemByType(QustionsType.checkbox));
		fackeItems.add(getItemByType(QustionsType.choice));
		fackeItems.add(getItemByType(QustionsType.multiple));
		fackeItems.add(getItemByType(QustionsType.number));
		fackeItems.add(getItemByType(QustionsType.text));
		fackeItems.add(getItemByType(QustionsType.photo));
		fackeItems.add(getItemByType(QustionsType.video));
		fackeItems.add(getItemByType(QustionsType.audio));
		fackeItems.add(getItemByType(QustionsType.location));
		fackeItems.add(getItemByType(QustionsType.address));
		fackeItems.add(getItemByType(QustionsType.phone));
		fackeItems.add(getItemByType(QustionsType.date));

		return fackeItems;
	}

	/**
	 * Builds an item through the QustionsType constructor, then sets only the fields its kind
	 * uses. Each case sets gps to false, which is already the default.
	 */
	private QuestionItem getItemByType(QustionsType type) {
		QuestionItem qi = new QuestionItem(type);
		// A fresh list per call, passed to setOptions only for choice and multiple, so sample
		// items never share an options list.
		ArrayList<Answer> options = new ArrayList<>();
		switch (type) {
		case checkbox:
			qi.setTitle("Хотите пройти тест?");
			qi.setText("Хочу");
			qi.setActionChecked(new Action(ActionType.NEXT));
			qi.setActionUnchecked(new Action(ActionType.END));
			qi.setGps(false);
			break;
		case choice:
			qi.setTitle("Хотите пройти тест?");
			options.add(new Answer("Да", new Action(ActionType.NEXT)));
			options.add(new Answer("Нет", new Action(ActionType.END)));
			// The third option jumps to position 5 through Action(int), which also sets type
			// GOTONUMBER.
			options.add(new Answer("Сомневаюсь", new Action(5)));
			qi.setOptions(options);
			qi.setGps(false);
			break;
		case multiple:
			qi.setTitle("Какой цвет вы любите?");
			options.add(new Answer("Red"));
			options.add(new Answer("Blue"));
			options.add(new Answer("Green"));
			options.add(new Answer("Black"));
			qi.setOptions(options);
			qi.setMaxQustions(3);
			qi.setMinQustions(1);
			qi.setGps(false);
			break;
		case number:
			qi.setTitle("Сколько вам лет?");
			qi.setFloat_allowed(false);
			qi.setMaxInt(90);
			qi.setMinInt(4);
			qi.setGps(false);
			break;
		case date:
			qi.setTitle("Когда вы родились?");
			qi.setGps(false);
			break;
		case text:
			qi.setTitle("Где вы родились ?");
			qi.setMinStringLength(3);
			qi.setMaxStringLength(50);
			qi.setGps(false);
			break;
		case photo:
			qi.setTitle("Загрузите свое фото");
			qi.setGps(false);
			break;
		case video:
			qi.setTitle("Загрузите свое видео");
			qi.setGps(false);
			break;
		case audio:
			qi.setTitle("Загрузите свое аудио");
			qi.setGps(false);
			break;
		case location:
			qi.setTitle("Скажите свою локацию");
			qi.setGps(false);
			break;
		case address:
			qi.setTitle("Скажите адрес");
			qi.setGps(false);
			break;
		case phone:
			qi.setTitle("Скажите номер телефона");
			qi.setGps(false);
			break;

		default:
			break;
		}

		return qi;
	}

	/**
	 * Raw type string; it stays empty after the no-argument constructor and is separate from
	 * qustionType after creation.
	 */
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public boolean isGps() {
		return gps;
	}

	public void setGps(boolean gps) {
		this.gps = gps;
	}

	public int getQustionPosition() {
		return qustionPosition;
	}

	public void setQustionPosition(int qustionPosition) {
		this.qustionPosition = qustionPosition;
	}

	/**
	 * Returns the stored list itself, not a copy, so a caller that edits it changes this item.
	 */
	public ArrayList<Answer> getOptions() {
		return options;
	}

	/**
	 * Stores the given list by reference, so later changes by the caller show here.
	 */
	public void setOptions(ArrayList<Answer> options) {
		this.options = options;
	}

	public double getMinInt() {
		return minInt;
	}

	public void setMinInt(double minInt) {
		this.minInt = minInt;
	}

	public double getMaxInt() {
		return maxInt;
	}

	public void setMaxInt(double maxInt) {
		this.maxInt = maxInt;
	}

	public boolean isFloat_allowed() {
		return float_allowed;
	}

	public void setFloat_allowed(boolean float_allowed) {
		this.float_allowed = float_allowed;
	}

	/**
	 * Returns the stored Calendar itself, so changing it changes this item's limit.
	 */
	public Calendar getMinDate() {
		return minDate;
	}

	public void setMinDate(Calendar minDate) {
		this.minDate = minDate;
	}

	public Calendar getMaxDate() {
		return maxDate;
	}

	public void setMaxDate(Calendar maxDate) {
		this.maxDate = maxDate;
	}

	public boolean isAuto() {
		return auto;
	}

	public void setAuto(boolean auto) {
		this.auto = auto;
	}

	public Action getActionChecked() {
		return action_checked;
	}

	public void setActionChecked(Action action_checked) {
		this.action_checked = action_checked;
	}

	public Action getActionUnchecked() {
		return action_unchecked;
	}

	public void setActionUnchecked(Action action_unchecked) {
		this.action_unchecked = action_unchecked;
	}

	public int getMinQustions() {
		return minQustions;
	}

	public void setMinQustions(int minQustions) {
		this.minQustions = minQustions;
	}

	public int getMaxQustions() {
		return maxQustions;
	}

	public void setMaxQustions(int maxQustions) {
		this.maxQustions = maxQustions;
	}

	public int getMinStringLength() {
		return minStringLength;
	}

	public void setMinStringLength(int minStringLength) {
		this.minStringLength = minStringLength;
	}

	public int getMaxStringLength() {
		return maxStringLength;
	}

	public void setMaxStringLength(int maxStringLength) {
		this.maxStringLength = maxStringLength;
	}

	public QustionsType getQustionType() {
		return qustionType;
	}

	public void setQustionType(QustionsType qustionType) {
		this.qustionType = qustionType;
	}

	/**
	 * Plain flag; setting it does not switch between action_checked and action_unchecked.
	 */
	public boolean isAction_isChecked() {
		return action_isChecked;
	}

	public void setAction_isChecked(boolean action_isChecked) {
		this.action_isChecked = action_isChecked;
	}

	public Answer getUserResponse() {
		return userResponse;
	}

	public void setUserResponse(Answer userResponse) {
		this.userResponse = userResponse;
	}

	public String getThumbRectUrl() {
		return thumbRectUrl;
	}

	public void setThumbRectUrl(String url) {
		this.thumbRectUrl = url;
	}

	public String getNormalUrl() {
		return normalUrl;
	}

	/**
	 * Writes normalUrl, which getNormalUrl reads.
	 */
	public void setNormakUrl(String url) {
		this.normalUrl = url;
	}

	public boolean isUseGallery() {
		return useGallery;
	}

	public void setUseGallery(boolean useGallery) {
		this.useGallery = useGallery;
	}

	/**
	 * Writes idQuestion, the field behind getQustionid.
	 */
	public void setQustionId(int qustionId) {
		this.idQuestion = qustionId;
	}

	public int getQustionid() {
		return this.idQuestion;
	}

    public int getMaxImageSize() {
        return maxImageSize;
    }

    public void setMaxImageSize(int maxImageSize) {
        this.maxImageSize = maxImageSize;
    }

    public int getMaxMediaContent() {
        return maxMedia;
    }

    public void setMaxMediaContent(int max) {
        maxMedia = max;
    }

    public int getMinMediaContent() {
        return minMedia;
    }

    public void setMinMediaContent(int min) {
        minMedia = min;
    }



    public int getTaskReservedId() {
        return taskReservedId;
    }

    public void setTaskReservedId(int taskId) {
        taskReservedId = taskId;
    }
}
