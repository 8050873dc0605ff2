package com.seltetor.models;

public class HotelOffer {
}
