package com.garsarel.map;

public abstract class EfbLayer
{
    private boolean enabled = true;

    /**
     * The engine's own layers behind this one, in drawing order.
     */
    public abstract Object[] getRealLayers();

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    public abstract void update();
}
