package cn.syvilor.messenger.model;

/**
 * The weibo assistant's entry in the chat list (key "30000").
 */
public class PersonalContact extends ContactGroup {
}
