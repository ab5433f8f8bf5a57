package com.velvotro.android.phoenix.sdk.image;

public class PMImageConstants {
	
	//The hostname for the RESTful image resizing server
	public static final String HOSTNAME = "http://imageserver.example";
}
