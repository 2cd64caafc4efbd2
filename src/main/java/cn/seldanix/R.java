package cn.seldanix;

public final class R
{
    private R()
    {
    }
}
