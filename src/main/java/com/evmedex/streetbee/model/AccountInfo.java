/*
 * Plain mutable holder for one account's figures: a balance and its currency, month and total
 * earnings, a score, counts of accepted and completed jobs, and a list of BageStatus entries.
 * Every field starts at an empty string, zero or an empty list, so a new instance reads as an
 * empty account before any setter runs.
 */
package com.evmedex.streetbee.model;

import java.util.ArrayList;

public class AccountInfo {

    String balance_currency = "";
    double balance = 0.0;
    double month_earned=0.0;
    double total_earned=0.0;
    double agent_score=0.0;
    int jobs_accepted_count=0;
    int jobs_completed_count=0;
    /**
     * Starts as an empty non-null list, but setStatus stores whatever reference it gets, including
     * null.
     */
    ArrayList<BageStatus> status = new ArrayList<BageStatus>();


    public String getBalance_currency() {
        return balance_currency;
    }

    public void setBalance_currency(String balance_currency) {
        this.balance_currency = balance_currency;
    }

    public double getBalance() {
        return balance;
    }

    public void setBalance(double balance) {
        this.balance = balance;
    }

    public double getMonth_earned() {
        return month_earned;
    }

    public void setMonth_earned(double month_earned) {
        this.month_earned = month_earned;
    }

    public double getTotal_earned() {
        return total_earned;
    }

    public void setTotal_earned(double total_earned) {
        this.total_earned = total_earned;
    }

    public double getAgent_score() {
        return agent_score;
    }

    public void setAgent_score(double agent_score) {
        this.agent_score = agent_score;
    }

    public int getJobs_accepted_count() {
        return jobs_accepted_count;
    }

    public void setJobs_accepted_count(int jobs_accepted_count) {
        this.jobs_accepted_count = jobs_accepted_count;
    }

    public int getJobs_completed_count() {
        return jobs_completed_count;
    }

    public void setJobs_completed_count(int jobs_completed_count) {
        this.jobs_completed_count = jobs_completed_count;
    }

    /**
     * Returns the held list itself, so changes made through it change this object.
     */
    public ArrayList<BageStatus> getStatus() {
        return status;
    }

    public void setStatus(ArrayList<BageStatus> status) {
        this.status = status;
    }



}
