package com.seltetor.models;

public class RssFeedItem {
}
