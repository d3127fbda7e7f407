package com.zalvovan.core;

import java.util.ArrayList;
import java.util.List;

import com.zalvovan.plugin.IRequest;

/** The SDK session: it keeps the plugins that hear its events and the activity's lifecycle. */
public class SessionImpl {
	private final List<IRequest> plugins = new ArrayList<IRequest>();

	private SessionImpl() {
	}

	public static SessionImpl getInstance() {
		return SessionImplHolder.instance;
	}

	private static class SessionImplHolder {
		static final SessionImpl instance = new SessionImpl();
	}

	public List<IRequest> getPlugins() {
		return plugins;
	}
}
