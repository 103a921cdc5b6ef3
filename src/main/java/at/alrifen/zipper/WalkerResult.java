package at.alrifen.zipper;

public class WalkerResult
{
    private Exception exception;
    private int filesExcluded;
    private int filesWalked;
    private int dirsExcluded;
    private int dirsWalked;
    public WalkerResult()
    {
    }

    public WalkerResult(int filesExcluded, int filesWalked, int dirsExcluded, int dirsWalked)
    {
        this.filesExcluded = filesExcluded;
        this.filesWalked = filesWalked;
        this.dirsExcluded = dirsExcluded;
        this.dirsWalked = dirsWalked;
    }

    public WalkerResult(Exception exception)
    {
        this.exception = exception;
    }

    public Exception getException()
    {
        return exception;
    }

    @Override
    public String toString()
    {
        return "WalkerResult{" +
                "\nexception=" + exception +
                ", \nfiles excluded=" + filesExcluded +
                ", \nfiles total=" + filesWalked +
                ", \ndirectories excluded=" + dirsExcluded +
                ", \ndirectories total=" + dirsWalked +
                '}';
    }
}
