package audiomanager.model;

/**
 * One audio file of a batch; passed along by pipeline stages.
 */
public class BatchFileItem {
}
