package org.brirolor.common.spring;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Service;

/**
 * Gives plain objects the beans of the running Spring context.
 */
@Service
public class SpringApplicationContext implements ApplicationContextAware
{
  private static ApplicationContext context;

  @Override
  public void setApplicationContext(ApplicationContext applicationContext)
  {
    context = applicationContext;
  }

  /**
   * Returns null when no context runs or it holds no such bean.
   */
  public static Object getBean(String name)
  {
    if (context == null || !context.containsBean(name))
      return null;
    return context.getBean(name);
  }
}
