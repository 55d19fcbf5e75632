/*
 * Spring AOP class filter that accepts a class when it or any superclass is AbstractPageManager,
 * walking up the hierarchy recursively until java.lang.Object rejects it.
 */
package cx.ath.kgslab.wiki.aop.pointcut;

import org.springframework.aop.ClassFilter;

public class PageManagerFilter implements ClassFilter {
  public boolean matches(Class clazz) {
    String name = clazz.getName();
    if("cx.ath.kgslab.wiki.AbstractPageManager".equals(name)) {
      return true;
    }else if("java.lang.Object".equals(name)) {
      return false;
    }else {
      //再帰的に親クラスを判定する
      return matches(clazz.getSuperclass());
    }
  }
}
