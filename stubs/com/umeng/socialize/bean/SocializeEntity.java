package com.umeng.socialize.bean;

/**
 * Stand-in for the Umeng social SDK's share entity, handed to the post listener; it carries nothing.
 */
public class SocializeEntity {
}
