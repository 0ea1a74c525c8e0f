/*
 * Routes each decoded IGameMessage to the handler method registered for its concrete class. The
 * private constructor runs scanGameMessages once with serviceId 0. That scan creates each listed
 * processor class, finds its public methods annotated with GameMessageMapping, and stores the
 * instance and method under the mapped message class's fully qualified name. callMethod later
 * looks up that name and invokes the method reflectively with the message, channel context and
 * config, so handler methods must accept those three arguments in that order.
 */
package com.brinonex.net.service;

import com.brinonex.config.GameClientConfig;
import com.brinonex.net.message.GameMessageMetadata;
import com.brinonex.net.message.IGameMessage;
import com.brinonex.net.service.dispatch.DispatcherMapping;
import com.brinonex.net.service.processer.ConfirmProcesser;
import com.brinonex.net.service.processer.OutOnlineProcesser;
import com.brinonex.net.service.processer.PushMsgProcesser;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class DispatchGameMessageService {

	/**
	 * Created when the class loads, so the scan has finished before getInstance can hand the
	 * service out.
	 */
	private static DispatchGameMessageService instance = new DispatchGameMessageService();

	// key为消息类名全限定名。
	private Map<String, DispatcherMapping> dispatcherMappingMap = new HashMap<String, DispatcherMapping>();

	private DispatchGameMessageService() {
		// 通过扫描方法上加的annotation来进行设置，在mapping中。
		scanGameMessages(0, "com.brinonex");

	}

	public static DispatchGameMessageService getInstance() {
		return instance;
	}

	/**
	 * A serviceId of 0 registers every mapping; any other value keeps only mappings whose message
	 * class carries GameMessageMetadata with that serviceId, so unannotated message classes are
	 * skipped. A later mapping for the same message class replaces an earlier one in the map.
	 */
	public void scanGameMessages(int serviceId, String classPath) {

		Set<Class<?>> allClass = new HashSet<>();
		allClass.add(ConfirmProcesser.class);
		allClass.add(OutOnlineProcesser.class);
		allClass.add(PushMsgProcesser.class);

		for (Class<?> clazz : allClass) {

			Object obj;
			try {
				// Each processor class needs an accessible no-argument constructor, and one
				// instance is shared by all of its mapped methods.
				obj = clazz.newInstance();
			} catch (Exception e) {
				throw new IllegalArgumentException("实例化响应处理类出错,messageId:" + serviceId + ", class:" + clazz.getName());
			}
			// 开始遍历这个类中的方法。
			Method[] methods = clazz.getMethods();
			for (Method method : methods) {
				GameMessageMapping messageMapping = method.getAnnotation(GameMessageMapping.class);
				if (messageMapping != null) {
					Class<?> msgClazz = messageMapping.value();
					GameMessageMetadata metadata = msgClazz
							.getAnnotation(GameMessageMetadata.class);
					if (serviceId == 0
							|| (metadata != null && metadata.serviceId() == serviceId)) {
						DispatcherMapping dispatcherMapping = new DispatcherMapping(
								obj, method);
						dispatcherMappingMap.put(
								msgClazz.getName(),
								dispatcherMapping);
					}
				}
			}
		}
	}

	public void callMethod(IGameMessage msg, IGameChannelContext context, GameClientConfig config) {
		String msgClassName = msg.getClass().getName();
		// 获取到method对应的class及method。
		DispatcherMapping mapping = dispatcherMappingMap.get(msgClassName);
		// Messages whose class has no mapping are ignored without any log.
		if (mapping != null) {
			Object beanObj = mapping.getTargetObj();
			try {
				// Reflection failures, including exceptions thrown inside the handler, are printed
				// and not rethrown to the caller.
				mapping.getTargetMethod().invoke(beanObj, msg, context, config);
			} catch (IllegalAccessException | IllegalArgumentException
					| InvocationTargetException e) {
				e.printStackTrace();
			}

		}
	}
}
