package eu.ralvara.app;

/**
 * Ids of the data-binding layout variables (the same numbering the DataBinderMapperImpl classes
 * translate back to names).
 */
public class BR {
  public static final int _all = 0;

  public static final int customViewModel = 1;

  public static final int listItem = 2;

  public static final int viewModel = 3;
}
