package com.dx.mobile.risk.core;

import java.util.Collections;
import java.util.List;

public class DefaultLists {
    public static final List entries = Collections.emptyList();
}
