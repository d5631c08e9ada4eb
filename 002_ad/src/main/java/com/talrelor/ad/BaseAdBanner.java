package com.talrelor.ad;

public class BaseAdBanner {
	
}
