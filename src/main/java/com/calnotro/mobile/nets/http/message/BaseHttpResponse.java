package com.calnotro.mobile.nets.http.message;

import com.calnotro.mobile.nets.http.HttpResult;

public class BaseHttpResponse {
	// HTTP 응답 성공 여부
	public HttpResult result; 

	// HTTP 응답 내용
	public String content;
	
	// HTTP 요청 내용
	public BaseHttpRequest request;
}
