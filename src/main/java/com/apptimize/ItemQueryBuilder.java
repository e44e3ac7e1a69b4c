/*
 * Fluent builder for ItemQuery that holds a list of Condition items. setItems stores the list as
 * given and returns self(); build hands the builder to ItemQuery, and accessItems exposes the list
 * within the package.
 */
package com.apptimize;

import java.util.List;

public abstract class ItemQueryBuilder<T extends ItemQueryBuilder<T>> extends AbstractEventBuilder<T, ItemQuery>
{
  private List<Condition> items;
  
  public ItemQueryBuilder(final BuilderOwner requestExecutor) {
    super(requestExecutor);
  }
  
  public T setItems(final List<Condition> items) {
    this.items = items;
    return this.self();
  }
  
  @Override
  public ItemQuery build() {
    return new ItemQuery(this);
  }
  
  static List accessItems(final ItemQueryBuilder builder) {
    return builder.items;
  }
}
