package com.zenvolor.util.exchange.customlayers;

/**
 * The result of checking one custom attribute visualization layer, as listed in
 * {@link com.zenvolor.util.exchange.rendering.RenderingInformation}. It carries no data of its own
 * yet.
 */
public class CustomLayerCheckResult {
}
