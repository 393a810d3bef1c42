package com.evmedex.streetbee.data;

/**
 * The user's profile form as the server keeps it. Saved with Gson inside UserProfile. The strings
 * start empty and both addresses exist from the start, so callers read them without null checks.
 * The int answers use the form's encoding (0 = not given).
 */
public class PersonalInfo {

    private String name = "";
    private String phone = "";
    /**
     * Field names are the JSON keys Gson writes and reads, so renaming one loses that value in
     * saved profiles.
     */
    private String bithday = "";
    private String jobtitle = "";
    private int gender = 0;
    private int children = 0;
    private int car = 0;
    private int income = 0;
    private int know = 0;
    private int age = 0;
    private Address addres1 = new Address();
    private Address addres2 = new Address();

    public PersonalInfo() {
    }

    /**
     * Back to the empty state of a new instance (used on logout).
     */
    public void clear() {
        name = "";
        phone = "";
        bithday = "";
        jobtitle = "";
        gender = 0;
        children = 0;
        car = 0;
        income = 0;
        know = 0;
        age = 0;
        addres1 = new Address();
        addres2 = new Address();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getBithday() {
        return bithday;
    }

    public void setBithday(String bithday) {
        this.bithday = bithday;
    }

    public String getJobtitle() {
        return jobtitle;
    }

    public void setJobtitle(String jobtitle) {
        this.jobtitle = jobtitle;
    }

    public int getGender() {
        return gender;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public int getChildren() {
        return children;
    }

    public void setChildren(int children) {
        this.children = children;
    }

    public int getCar() {
        return car;
    }

    public void setCar(int car) {
        this.car = car;
    }

    public int getIncome() {
        return income;
    }

    public void setIncome(int income) {
        this.income = income;
    }

    public int getKnow() {
        return know;
    }

    public void setKnow(int know) {
        this.know = know;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public Address getAddres1() {
        return addres1;
    }

    public void setAddres1(Address addres1) {
        // Stored as given, so a null passed here breaks the no-null rule above.
        this.addres1 = addres1;
    }

    public Address getAddres2() {
        return addres2;
    }

    public void setAddres2(Address addres2) {
        // Same as setAddres1: a null is kept as is.
        this.addres2 = addres2;
    }
}
