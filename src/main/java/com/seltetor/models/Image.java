package com.seltetor.models;

public class Image {
}
