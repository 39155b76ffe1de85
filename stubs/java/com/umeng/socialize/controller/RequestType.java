// Stand-in for the Umeng social SDK (not available here): the service kind the app asks for.
package com.umeng.socialize.controller;

public enum RequestType {
	SOCIAL
}
